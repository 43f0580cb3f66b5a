/*
 * Shows a bottom-anchored, non-cancelable dialog holding a WheelDatePicker. onCreate sets up the
 * window and content, seeds the wheel from initialDate or from today, and then attaches
 * DatePickerClickListener instances to the confirm and cancel views. The listener writes the
 * outcome into resultBuilder, which the dialog owns and callers read after dismissal. initialDate
 * is read only in setupPicker, so it must be set before the dialog is created.
 */
package datepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dtf.face.nfc.ui.widget.wheelpiker.WheelDatePicker;
import com.yhkj.ixy.R;

import app.compat.CompatHelper;
import app.bridge.platform.FaceSdkManager;

import encoding.ByteEncoder;

import java.util.Calendar;

/**
 * 日期选择对话框
 */
public final class DatePickerDialog extends Dialog {
    /**
     * Layout inflated as the content view in initWindow; it must contain the date_picker, fl_sure
     * and fl_cancel views.
     */
    public final int layoutRes;
    public Context context;
    public WheelDatePicker datePicker;
    /**
     * Expected as three hyphen-separated numbers in year, month, day order; an empty value seeds
     * the wheel with today.
     */
    public String initialDate;
    /**
     * Final and shared with the listener, which clears it on cancel or rejection and fills it on
     * confirm.
     */
    public final StringBuilder resultBuilder;
    /**
     * Used twice: passed to the wheel via setNeedCheckEndDate and read by the listener's
     * future-date check.
     */
    public final boolean checkEndDate;

    public DatePickerDialog(Context context, boolean checkEndDate) {
        super(context);
        this.layoutRes = R.layout.dtf_dialog_date_picker;
        this.resultBuilder = new StringBuilder();
        this.initialDate = "";
        this.context = context;
        this.checkEndDate = checkEndDate;
    }

    /**
     * {@link WheelDatePicker}
     *
     * @return 日期选择器
     */
    public WheelDatePicker getDatePicker() {
        // Looked up lazily; before the content view is set, findViewById finds nothing, the field
        // stays null, and a later call retries.
        if (null == this.datePicker) {
            this.datePicker = findViewById(R.id.date_picker);
        }
        return datePicker;
    }

    /**
     * 初始化日期选择器
     *
     * @param canCheck 是否检查结束日期
     */
    public void setupPicker(boolean canCheck) {
        this.datePicker = getDatePicker();

        final Calendar calendar = Calendar.getInstance();
        if (null != this.datePicker) {
            this.datePicker.setNeedCheckEndDate(canCheck);
            if (ByteEncoder.isEmpty(this.initialDate)) {
                this.datePicker.setSelectedYear(calendar.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so adding 1 gives the 1-based month the wheel and
                // the listener's padding both use.
                this.datePicker.setSelectedMonth(calendar.get(Calendar.MONTH) + 1);
                this.datePicker.setSelectedDay(calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                // Parts past index 2 are ignored; with fewer than three parts the wheel keeps its
                // own default, and a non-numeric part throws NumberFormatException out of
                // onCreate.
                final String[] parts = this.initialDate.split("-");
                if (null != parts && parts.length > 2) {
                    this.datePicker.setSelectedYear(Integer.parseInt(parts[0]));
                    this.datePicker.setSelectedMonth(Integer.parseInt(parts[1]));
                    this.datePicker.setSelectedDay(Integer.parseInt(parts[2]));
                }
            }
        }
    }

    /**
     * 初始化窗口
     *
     * @param savedInstanceState Bundle
     */
    public void initWindow(Bundle savedInstanceState) {
        // Calls Dialog.onCreate directly, because this class's onCreate is overridden and
        // delegates here.
        super.onCreate(savedInstanceState);
        final Window window = this.getWindow();
        CompatHelper.setStatusBarStyle(this.getWindow(), FaceSdkManager.getInstance().statusBarMode, true, false);
        this.setContentView(LayoutInflater.from(this.context).inflate(this.layoutRes, null));
        window.setBackgroundDrawableResource(R.drawable.dtf_nfc_dialog_trans_bg);
        // The attributes are changed here and then written back with setAttributes at the end, so
        // the full-width setting takes effect.
        final WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DtfDialogAnimation);
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The back key and outside taps no longer dismiss; only the two buttons close the dialog.
        this.setCancelable(false);
        window.setAttributes(attributes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.initWindow(savedInstanceState);
        // Must follow initWindow, because the picker is found inside the content that initWindow
        // inflates.
        this.setupPicker(this.checkEndDate);
        final View btnConfirm = this.findViewById(R.id.fl_sure);
        // A missing button view is skipped silently, leaving the dialog without that action.
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(new DatePickerClickListener(this, 0));
        }
        final View btnCancel = this.findViewById(R.id.fl_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new DatePickerClickListener(this, 1));
        }
    }
}
