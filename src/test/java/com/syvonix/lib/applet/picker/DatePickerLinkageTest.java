/*
 * Tests the picker data built by DateUtils and TimeUtils: nested RegionNode lists of years, months
 * and days, or of hours and minutes, bounded by a range. It also checks LinkageSelectionListener
 * keeping the month and day wheels inside that range, and the string helpers that normalize,
 * validate and compare dates and times.
 */
package com.syvonix.lib.applet.picker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.syvonix.lib.applet.dialog.LinkageSelectionListener;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.region.RegionNode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatePickerLinkageTest {

    @Test
    public void linkageLimitsMonthsAndDaysToTheMinimumDate() {
        Context context = RuntimeEnvironment.getApplication();
        // The range 2020-03-15 to 2021-02-10 spans two years, so the year list has two nodes.
        List<RegionNode> years = DateUtils.instance.buildYearList(context, 2020, 3, 15, 2021, 2, 10);
        assertEquals(2, years.size());
        WheelView yearWv = new WheelView(context);
        WheelView monthWv = new WheelView(context);
        WheelView dayWv = new WheelView(context);
        yearWv.setData(years);
        monthWv.setData(years.get(0).getSubLevelList());
        // Linking with no day wheel updates only the month wheel, which the linkage puts on March,
        // the minimum date's month.
        new LinkageSelectionListener().onLinkageSelected(yearWv, monthWv, null);
        RegionNode march = (RegionNode) monthWv.getSelectedItem();
        // A month's name is its number followed by the localized month suffix, so March gives one
        // digit plus the suffix.
        assertEquals(context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_month).length() + 1, march.getName().length());
        // March keeps all 31 days in its list even though the range starts on the 15th; the limit
        // shows in which days the wheel lets be selected.
        assertEquals(31, march.getSubLevelList().size());
        dayWv.setData(march.getSubLevelList());
        // Position 20 is day 21 in the zero-based list of 31 days. After the linkage, the wheel
        // reports day 31.
        dayWv.setSelectedPosition(20);
        new LinkageSelectionListener().onLinkageSelected(yearWv, monthWv, dayWv);
        // Days 15..31 stay selectable, and the selection is kept inside them.
        RegionNode day = (RegionNode) dayWv.getSelectedItem();
        assertEquals("31" + context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_day), day.getName());
        // Position 0 would be day 1, which lies before the minimum; the wheel reports day 15
        // instead.
        dayWv.setSelectedPosition(0);
        assertEquals("15" + context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_day),
                ((RegionNode) dayWv.getSelectedItem()).getName());
    }

    @Test
    public void aRangeInsideOneMonthEndsAtItsMaximumDay() {
        Context context = RuntimeEnvironment.getApplication();
        List<RegionNode> years = DateUtils.instance.buildYearList(context, 2020, 3, 5, 2020, 3, 10);
        // The range 2020-03-05 to 2020-03-10 puts March at place 2 of the month list. Its index 4
        // and position 9 are the zero-based places of days 5 and 10.
        RegionNode march = years.get(0).getSubLevelList().get(2);
        assertEquals(4, march.getIndex());
        assertEquals(9, march.getPosition());
    }

    @Test
    public void aRangeInsideOneHourEndsAtItsMaximumMinute() {
        Context context = RuntimeEnvironment.getApplication();
        // The range 9:10 to 9:20 gives one hour whose minute list runs from 10 to 20: eleven
        // entries, with the last named 20 plus the minute suffix.
        List<RegionNode> hours = TimeUtils.instance.buildHourList(context, 9, 10, 9, 20);
        assertEquals(1, hours.size());
        List<RegionNode> minutes = hours.get(0).getSubLevelList();
        assertEquals(11, minutes.size());
        assertEquals("20" + context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_minute),
                minutes.get(10).getName());
    }

    @Test
    public void datesAreNormalizedAndChecked() {
        // normalizeDate pads the month and the day to two digits.
        assertEquals("2020-05-01", DateUtils.instance.normalizeDate("2020-5-1"));
        // validDate returns the date when it is a real calendar date and the fallback otherwise.
        // 2020 is a leap year, so Feb 29 passes, while month 13 fails.
        assertEquals("2020-02-29", DateUtils.instance.validDate("2020-02-29", "none"));
        assertEquals("none", DateUtils.instance.validDate("2020-13-01", "none"));
        // maxDate treats the bare year 2021 as later than 2020-05-01, and minDate picks the full
        // date.
        assertEquals("2021", DateUtils.instance.maxDate("2021", "2020-05-01"));
        assertEquals("2020-05-01", DateUtils.instance.minDate("2021", "2020-05-01"));
    }

    @Test
    public void timesCompareByHourThenMinute() {
        // The hour decides before the minute, and on a tie maxTime returns 10:00.
        assertEquals("09:30", TimeUtils.instance.minTime("09:30", "10:00"));
        assertEquals("10:00", TimeUtils.instance.minTime("10:30", "10:00"));
        assertEquals("10:30", TimeUtils.instance.maxTime("10:30", "10:00"));
        assertEquals("10:00", TimeUtils.instance.maxTime("10:00", "10:00"));
    }
}
