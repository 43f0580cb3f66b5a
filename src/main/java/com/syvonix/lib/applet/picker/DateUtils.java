/*
 * Parses, compares and checks date strings in yyyy, yyyy-MM or yyyy-MM-dd form, and builds the
 * year, month and day tree of RegionNodes that the picker shows. buildYearList creates every year
 * in range with all twelve months and every day of each month, and records the selectable span of
 * each year and month with setIndex and setPosition; fillMonths and fillDays fill the lower
 * levels, sized by daysInMonth. localizeDate later turns the Chinese unit labels into display text
 * when the configured locale is not Chinese. No method keeps state between calls.
 */
package com.syvonix.lib.applet.picker;

import android.app.Activity;
import android.content.Context;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.main.FinAppEnv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class DateUtils {

    /**
     * The adapters call methods through this field, such as DateUtils.instance.localizeDate,
     * though every method is static.
     */
    public static final DateUtils instance = new DateUtils();
    private static final ArrayList<String> validFormats = CollectionsKt.arrayListOf(new String[] { "yyyy", "yyyy-MM", "yyyy-MM-dd" });
    /**
     * Finest first, so minDate and maxDate compare two full dates by day before trying a coarser
     * format.
     */
    private static final ArrayList<String> compareFormats = CollectionsKt.arrayListOf(new String[] { "yyyy-MM-dd", "yyyy-MM", "yyyy" });

    private DateUtils() {
    }

    // Returns the earlier of the two (valueA on a tie); valueA if either value cannot be parsed.
    @NotNull
    public static String minDate(@NotNull String valueA, @NotNull String valueB) {
        Date dateA = null;
        Date dateB = null;
        // Each pass parses both values, and the loop stops at the first format under which both
        // succeed. For example, minDate("2020-05-06", "2020") fails on B with yyyy-MM-dd and
        // yyyy-MM, then with yyyy reads both as 2020-01-01 and returns valueA on the tie.
        // SimpleDateFormat.parse ignores trailing text, so the longer value also parses under a
        // coarser format.
        for (String format : compareFormats) {
            SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
            try {
                dateA = df.parse(valueA);
            } catch (Exception ignored) {
            }
            try {
                dateB = df.parse(valueB);
            } catch (Exception ignored) {
            }
            if (dateA != null && dateB != null) {
                break;
            }
        }
        return (dateA == null || dateB == null) ? valueA : (dateA.compareTo(dateB) <= 0 ? valueA : valueB);
    }

    // Returns the later of the two (valueB on a tie); valueA if either value cannot be parsed.
    @NotNull
    public static String maxDate(@NotNull String valueA, @NotNull String valueB) {
        Date dateA = null;
        Date dateB = null;
        // Same parsing loop as minDate; only the final comparison differs.
        for (String format : compareFormats) {
            SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
            try {
                dateA = df.parse(valueA);
            } catch (Exception ignored) {
            }
            try {
                dateB = df.parse(valueB);
            } catch (Exception ignored) {
            }
            if (dateA != null && dateB != null) {
                break;
            }
        }
        return (dateA == null || dateB == null) ? valueA : (dateA.compareTo(dateB) > 0 ? valueA : valueB);
    }

    /**
     * Returns value only if a format prints the parsed date back as exactly the same text,
     * otherwise defValue. "2020-13-01" fails because lenient parsing rolls month 13 into 2021-01.
     * "2020-5-6" fails because it formats back as "2020-05-06".
     */
    @NotNull
    public static String validDate(@NotNull String value, @NotNull String defValue) {
        for (String format : validFormats) {
            SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
            try {
                Date date = df.parse(value);
                if (date != null) {
                    // The original text is returned, not the reformatted date. This is gated on
                    // the reformatted date being equal to value.
                    if (Intrinsics.areEqual(df.format(date), value)) {
                        return value;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return defValue;
    }

    /**
     * Pads month and day to two digits when the value has exactly three dash-separated parts, so
     * "2020-5-6" becomes "2020-05-06"; "2020-5" and "2020" come back unchanged, and the year is
     * never padded.
     */
    @NotNull
    public static String normalizeDate(@NotNull String value) {
        List<String> list = StringsKt.split(value, new String[] { "-" }, false, 0);
        return (list.size() != 3) ? value :
                (list.get(0) + "-" + StringsKt.padStart(list.get(1), 2, '0') + "-" + StringsKt.padStart(list.get(2), 2, '0'));
    }

    /**
     * Adds a leading zero only to one-character input: "7" gives "07", while "" and "123" come
     * back unchanged.
     */
    @NotNull
    public static String padZero(@NotNull String value) {
        return (value.length() == 1) ? ("0" + value) : value;
    }

    // Each node's setIndex/setPosition hold the first and last selectable child index.
    @NotNull
    public static List<RegionNode> buildYearList(@NotNull Context context,
                                                int minYear, int minMonth, int minDay,
                                                int maxYear, int maxMonth, int maxDay) {
        ArrayList<RegionNode> list = new ArrayList<>();
        // Returns an empty list when minYear is greater than maxYear. For a range from 2020-03-15
        // to 2021-02-10, the 2020 node gets index 2 and position 11, and the 2021 node gets index
        // 0 and position 1.
        for (int year = minYear; year <= maxYear; ++year) {
            RegionNode yearNode = new RegionNode(year + context.getString(R.string.fin_time_picker_year), new ArrayList<>(), -1, -1);
            if (year == minYear) {
                yearNode.setIndex(minMonth - 1);
                yearNode.setPosition(((minYear == maxYear) ? maxMonth : 12) - 1);
            } else if (year == maxYear) {
                yearNode.setIndex(0);
                yearNode.setPosition(maxMonth - 1);
            } else {
                yearNode.setIndex(0);
                yearNode.setPosition(11);
            }
            fillMonths(context, year, yearNode, minYear, minMonth, minDay, maxYear, maxMonth, maxDay);
            list.add(yearNode);
        }
        return list;
    }

    /**
     * All twelve months are always added; the range is marked only by index and position. If min
     * and max fall in the same month, the first branch covers both ends: February 2020 with days
     * 10 to 20 gives index 9 and position 19.
     */
    private static void fillMonths(@NotNull Context context, int year, @NotNull RegionNode yearNode,
                            int minYear, int minMonth, int minDay,
                            int maxYear, int maxMonth, int maxDay) {
        for (int month = 1; month <= 12; ++month) {
            RegionNode monthNode = new RegionNode(month + context.getString(R.string.fin_time_picker_month), new ArrayList<>(), -1, -1);
            if (year == minYear && month == minMonth) {
                monthNode.setIndex(minDay - 1);
                monthNode.setPosition(((year == maxYear && month == maxMonth) ? maxDay : daysInMonth(year, month)) - 1);
            } else if (year == maxYear && month == maxMonth) {
                monthNode.setIndex(0);
                monthNode.setPosition(maxDay - 1);
            } else {
                monthNode.setIndex(0);
                monthNode.setPosition(daysInMonth(year, month) - 1);
            }
            fillDays(context, year, month, monthNode);
            yearNode.getSubLevelList().add(monthNode);
        }
    }

    private static void fillDays(@NotNull Context context, int year, int month, @NotNull RegionNode monthNode) {
        int count = daysInMonth(year, month);
        for (int day = 1; day <= count; ++day) {
            RegionNode dayNode = new RegionNode(day + context.getString(R.string.fin_time_picker_day), new ArrayList<>(), -1, -1);
            monthNode.getSubLevelList().add(dayNode);
        }
    }

    /**
     * Uses the Gregorian leap rule, so February has 29 days in 2000 and 2024 but 28 in 1900. A
     * month outside 1 to 12 gives 0, so fillDays adds no day nodes.
     */
    private static int daysInMonth(int year, int month) {
        int days;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                days = 31;
                break;
            case 2:
                if (((year % 4) == 0 && (year % 100) != 0) || (year % 400 == 0)) {
                    days = 29;
                } else {
                    days = 28;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                days = 30;
                break;
            default:
                days = 0;
        }
        return days;
    }

    @NotNull
    public static String localizeDate(@NotNull Activity activity, @NotNull String value) {
        // A null locale counts as Chinese. Locale equality compares every field, so only
        // Locale.CHINESE and Locale.CHINA keep the labels as they are; other Chinese variants are
        // converted.
        Locale locale = FinAppEnv.INSTANCE.getFinAppConfig().getLocale();
        if (locale == null) {
            locale = Locale.CHINESE;
        }
        if (Intrinsics.areEqual(locale, Locale.CHINESE) || Intrinsics.areEqual(locale, Locale.CHINA)) {
            return value;
        }
        String ret;
        // Checked before the month and day cases, so a label containing the year character only
        // loses that character.
        if (StringsKt.contains(value, "年", false)) {
            return StringsKt.replace(value, "年", "", false);
        }
        if (StringsKt.contains(value, "月", false)) {
            // Only exact labels from 1 to 12 map to string resources; anything else containing the
            // month character comes back unchanged.
            switch (value) {
                case "1月":
                    ret = activity.getString(R.string.fin_time_picker_month_1);
                    break;
                case "2月":
                    ret = activity.getString(R.string.fin_time_picker_month_2);
                    break;
                case "3月":
                    ret = activity.getString(R.string.fin_time_picker_month_3);
                    break;
                case "4月":
                    ret = activity.getString(R.string.fin_time_picker_month_4);
                    break;
                case "5月":
                    ret = activity.getString(R.string.fin_time_picker_month_5);
                    break;
                case "6月":
                    ret = activity.getString(R.string.fin_time_picker_month_6);
                    break;
                case "7月":
                    ret = activity.getString(R.string.fin_time_picker_month_7);
                    break;
                case "8月":
                    ret = activity.getString(R.string.fin_time_picker_month_8);
                    break;
                case "9月":
                    ret = activity.getString(R.string.fin_time_picker_month_9);
                    break;
                case "10月":
                    ret = activity.getString(R.string.fin_time_picker_month_10);
                    break;
                case "11月":
                    ret = activity.getString(R.string.fin_time_picker_month_11);
                    break;
                case "12月":
                    ret = activity.getString(R.string.fin_time_picker_month_12);
                    break;
                default:
                    ret = value;
            }
        } else if (StringsKt.contains(value, "日", false)) {
            ret = StringsKt.replace(value, "日", "", false);
        } else {
            ret = value;
        }
        return ret;
    }
}
