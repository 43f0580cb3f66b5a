/*
 * Compares, checks and localizes H:mm time strings, and builds the hour and minute tree of
 * RegionNodes for the time picker. buildHourList creates only the minutes inside the range, so the
 * first hour's child i stands for minute minMinute + i. localizeTime strips the Chinese hour and
 * minute characters from the labels when the configured locale is not Chinese.
 */
package com.syvonix.lib.applet.picker;

import android.content.Context;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.main.FinAppEnv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;




import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class TimeUtils {

    public static final TimeUtils instance = new TimeUtils();

    private TimeUtils() {
    }

    // Returns the earlier of the two (valueA on a tie); minutes are only read when the hours are equal.
    @NotNull
    public static String minTime(@NotNull String valueA, @NotNull String valueB) {
        int hourA;
        // A part that is not a number counts as 0, so "ab:10" has hour 0. Both values need a
        // minute part, because get(1) is read when the hours are equal. For example,
        // minTime("9:05", "09:30") has equal hours and 5 ≤ 30, so it returns "9:05".
        List<String> list = StringsKt.split(valueA, new String[] { ":" }, false, 0);
        List<Integer> listNumA = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (String s : list) {
            Integer valueT = StringsKt.toIntOrNull(s);
            listNumA.add(valueT != null ? valueT : 0);
        }
        hourA = listNumA.get(0);

        list = StringsKt.split(valueB, new String[] { ":" }, false, 0);
        List<Integer> listNumB = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (String s : list) {
            Integer valueT = StringsKt.toIntOrNull(s);
            listNumB.add(valueT != null ? valueT : 0);
        }
        int hourB = listNumB.get(0);

        return (hourA <= hourB && (hourA < hourB || listNumA.get(1) <= listNumB.get(1))) ? valueA : valueB;
    }

    // Returns the later of the two (valueA on a tie); minutes are only read when the hours are equal.
    @NotNull
    public static String maxTime(@NotNull String valueA, @NotNull String valueB) {
        int hourA;
        List<String> list = StringsKt.split(valueA, new String[] { ":" }, false, 0);
        List<Integer> listNumA = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (String s : list) {
            Integer valueT = StringsKt.toIntOrNull(s);
            listNumA.add(valueT != null ? valueT : 0);
        }
        hourA = listNumA.get(0);

        list = StringsKt.split(valueB, new String[] { ":" }, false, 0);
        List<Integer> listNumB = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (String s : list) {
            Integer valueT = StringsKt.toIntOrNull(s);
            listNumB.add(valueT != null ? valueT : 0);
        }
        int hourB = listNumB.get(0);

        return (hourA >= hourB && (hourA > hourB || listNumA.get(1) >= listNumB.get(1))) ? valueA : valueB;
    }

    /**
     * Accepts one- or two-digit hours from 0 to 23 and minutes from 0 to 59, so "9:5" and "23:59"
     * pass but "24:00" and "07:60" return defValue.
     */
    @NotNull
    public static String validTime(@NotNull String value, @NotNull String defValue) {
        Pattern p = Pattern.compile("^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$");
        return p.matcher(value).matches() ? value : defValue;
    }

    @NotNull
    public static List<RegionNode> buildHourList(@NotNull Context context,
                                                int minHour, int minMinute, int maxHour, int maxMinute) {
        ArrayList<RegionNode> list = new ArrayList<>();
        // Minutes outside the range are left out rather than marked. With hours 8:30 to 10:15,
        // hour 8 gets 30 minute nodes, hour 9 gets 60 and hour 10 gets 16.
        for (int hour = minHour; hour <= maxHour; ++hour) {
            RegionNode hourNode = new RegionNode(hour + context.getString(R.string.fin_time_picker_hour), new ArrayList<>(), -1, -1);
            if (hour == minHour) {
                // The first hour runs from minMinute to 59, or to maxMinute when it is also the
                // last hour. For example, minMinute 30 gives 30 nodes when the hours differ.
                int lastMinute = (hour == maxHour) ? maxMinute : 59;
                for (int minute = minMinute; minute <= lastMinute; ++minute) {
                    RegionNode minuteNode = new RegionNode(minute + context.getString(R.string.fin_time_picker_minute), new ArrayList<>(), -1, -1);
                    hourNode.getSubLevelList().add(minuteNode);
                }
            } else if (hour == maxHour) {
                for (int minute = 0; minute <= maxMinute; ++minute) {
                    RegionNode minuteNode = new RegionNode(minute + context.getString(R.string.fin_time_picker_minute), new ArrayList<>(), -1, -1);
                    hourNode.getSubLevelList().add(minuteNode);
                }
            } else {
                for (int minute = 0; minute <= 59; ++minute) {
                    RegionNode minuteNode = new RegionNode(minute + context.getString(R.string.fin_time_picker_minute), new ArrayList<>(), -1, -1);
                    hourNode.getSubLevelList().add(minuteNode);
                }
            }
            list.add(hourNode);
        }
        return list;
    }

    @NotNull
    public static String localizeTime(@NotNull String value) {
        Locale locale = FinAppEnv.INSTANCE.getFinAppConfig().getLocale();
        if (locale == null) {
            locale = Locale.CHINESE;
        }
        // Same locale rule as DateUtils.localizeDate: null counts as Chinese, and only
        // Locale.CHINESE or Locale.CHINA keep the label unchanged.
        if (Intrinsics.areEqual(locale, Locale.CHINESE) || Intrinsics.areEqual(locale, Locale.CHINA)) {
            return value;
        }
        return StringsKt.replace(StringsKt.replace(value, "时", "", false), "分", "", false);
    }

    @NotNull
    public static String padZero(@NotNull String value) {
        return (value.length() == 1) ? ("0" + value) : value;
    }
}
