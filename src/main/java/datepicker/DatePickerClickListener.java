package datepicker;

import android.view.View;

import util.ApiParamCheck;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期选择点击事件
 */
public final class DatePickerClickListener implements View.OnClickListener {
    public final int action;
    public final DatePickerDialog dialog;

    public DatePickerClickListener(DatePickerDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    /**
     * Action 0 confirms; every other value cancels and leaves resultBuilder empty, which is how
     * the dialog reports no selection.
     */
    @Override
    public void onClick(View v) {
        final DatePickerDialog d = this.dialog;
        switch (action) {
            case 0:
                // 确定
                if (d.checkEndDate) {
                    // The parsed date falls at midnight while today keeps the current time, so
                    // today itself passes and only a later day is refused with an empty result. A
                    // parse failure skips the check.
                    try {
                        final long current = System.currentTimeMillis();
                        final Date today = new Date(current);
                        String str = d.datePicker.getCurrentYear() + "-" + d.datePicker.getCurrentMonth() + "-" + d.datePicker.getCurrentDay();
                        Date selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(str);

                        int r = selectedDate.compareTo(today);
                        if (r > 0) {
                            d.resultBuilder.setLength(0);
                            d.dismiss();
                            return;
                        }
                    } catch (ParseException ex) {
                        // NOP
                    }
                }

                // Month and day below 10 pass through zeroPad before being joined with "-".
                int monthOfYear = d.getDatePicker().getCurrentMonth();
                String m;
                if (monthOfYear < 10) {
                    m = ApiParamCheck.zeroPad("0", monthOfYear);
                } else {
                    m = Integer.toString(monthOfYear);
                }
                d.resultBuilder.setLength(0);
                d.resultBuilder.append(d.datePicker.getCurrentYear()).append("-").append(m).append("-");
                int dayOfMonth = d.getDatePicker().getCurrentDay();
                if (dayOfMonth < 10) {
                    d.resultBuilder.append(ApiParamCheck.zeroPad("0", dayOfMonth));
                } else {
                    d.resultBuilder.append(dayOfMonth);
                }

                d.dismiss();
                break;
            default:
                // 取消
                d.resultBuilder.setLength(0);
                d.dismiss();
                break;
        }
    }
}
