/*
 * Handles the confirm and cancel buttons of the date picker dialog. It writes the chosen date into
 * the dialog's shared resultBuilder, or clears it, and then dismisses the dialog. Action 0
 * confirms and any other action cancels. When the dialog's checkEndDate is set, a selected day
 * later than today clears the result instead of storing it, so an empty builder after dismissal
 * means no date was taken.
 */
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
    /**
     * Selects confirm (0) or cancel (any other value); DatePickerDialog.onCreate passes 0 for the
     * confirm view and 1 for the cancel view.
     */
    public final int action;
    public final DatePickerDialog dialog;

    public DatePickerClickListener(DatePickerDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                // 确定
                if (dialog.checkEndDate) {
                    try {
                        final long current = System.currentTimeMillis();
                        final Date today = new Date(current);
                        // Built without padding, so month 3 and day 5 give "...-3-5";
                        // SimpleDateFormat's default lenient parsing accepts the single digits.
                        String selectedText = dialog.datePicker.getCurrentYear() + "-" + dialog.datePicker.getCurrentMonth() + "-" + dialog.datePicker.getCurrentDay();
                        Date selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(selectedText);

                        // The parsed date falls at midnight of the selected day, while today
                        // carries the current time, so picking today compares lower and passes;
                        // only later days are rejected.
                        if (selectedDate.compareTo(today) > 0) {
                            // A rejected future date ends exactly like cancel: cleared result,
                            // dismissed dialog.
                            dialog.resultBuilder.setLength(0);
                            dialog.dismiss();
                            return;
                        }
                    } catch (ParseException ex) {
                        // NOP
                    }
                }

                // Month and day values below 10 go through ApiParamCheck.zeroPad with a "0"
                // argument; 10 and above are appended as plain numbers.
                int monthOfYear = dialog.getDatePicker().getCurrentMonth();
                String month;
                if (monthOfYear < 10) {
                    month = ApiParamCheck.zeroPad("0", monthOfYear);
                } else {
                    month = Integer.toString(monthOfYear);
                }
                // Cleared first so an earlier result never stays in front of the new one.
                dialog.resultBuilder.setLength(0);
                dialog.resultBuilder.append(dialog.datePicker.getCurrentYear()).append("-").append(month).append("-");
                int dayOfMonth = dialog.getDatePicker().getCurrentDay();
                if (dayOfMonth < 10) {
                    dialog.resultBuilder.append(ApiParamCheck.zeroPad("0", dayOfMonth));
                } else {
                    dialog.resultBuilder.append(dayOfMonth);
                }

                dialog.dismiss();
                break;
            default:
                // 取消
                dialog.resultBuilder.setLength(0);
                dialog.dismiss();
                break;
        }
    }
}
