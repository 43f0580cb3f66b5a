// Stands in for the face-verification SDK's wheel date picker (a small widget library that no
// registry serves): three Android NumberPickers for year, month (1-12) and day, the day's range
// following the month. With the end-date check on, the year wheel stops at this year.
package com.dtf.face.nfc.ui.widget.wheelpiker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class WheelDatePicker extends LinearLayout {
    public final NumberPicker year;
    public final NumberPicker month;
    public final NumberPicker day;

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        year = new NumberPicker(context);
        month = new NumberPicker(context);
        day = new NumberPicker(context);
        year.setMinValue(1900);
        year.setMaxValue(2100);
        month.setMinValue(1);
        month.setMaxValue(12);
        day.setMinValue(1);
        addView(year);
        addView(month);
        addView(day);
        NumberPicker.OnValueChangeListener update = (picker, oldValue, newValue) -> fitDays();
        year.setOnValueChangedListener(update);
        month.setOnValueChangedListener(update);
        fitDays();
    }

    private void fitDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setNeedCheckEndDate(boolean check) {
        year.setMaxValue(check ? Calendar.getInstance().get(Calendar.YEAR) : 2100);
    }

    public void setSelectedYear(int value) {
        year.setValue(value);
        fitDays();
    }

    public void setSelectedMonth(int value) {
        month.setValue(value);
        fitDays();
    }

    public void setSelectedDay(int value) {
        day.setValue(value);
    }

    public int getCurrentYear() {
        return year.getValue();
    }

    public int getCurrentMonth() {
        return month.getValue();
    }

    public int getCurrentDay() {
        return day.getValue();
    }
}
