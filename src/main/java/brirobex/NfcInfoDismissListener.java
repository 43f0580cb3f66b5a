/*
 * Copies the date picked in the activity's Z dialog into a date field when that dialog is
 * dismissed, then calls l and restores the status bar style. The mainView flag chooses the field:
 * m() when true, q() otherwise.
 */
package brirobex;

import android.content.DialogInterface;
import android.widget.TextView;

import app.bridge.platform.FaceSdkManager;
import app.compat.CompatHelper;

import com.dtf.face.nfc.ui.NfcInfoInputActivity;

import datepicker.DatePickerDialog;

import encoding.ByteEncoder;

public final class NfcInfoDismissListener implements DialogInterface.OnDismissListener {
    public final NfcInfoInputActivity activity;
    public final boolean mainView;

    public NfcInfoDismissListener(NfcInfoInputActivity nfcInfoInputActivity, boolean mainView) {
        this.activity = nfcInfoInputActivity;
        this.mainView = mainView;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        TextView dateField;
        if (this.mainView) {
            dateField = this.activity.m();
        } else {
            dateField = this.activity.q();
        }
        DatePickerDialog datePickerDialog = this.activity.Z;
        // Without a dialog or a field, nothing is copied and l is not called, but the status bar
        // is still restyled below.
        if (datePickerDialog != null && dateField != null) {
            // setupPicker sets the wheels up again with the dialog's end-date check. A blank
            // result leaves the field's text unchanged.
            datePickerDialog.setupPicker(datePickerDialog.checkEndDate);
            if (!ByteEncoder.isBlank(datePickerDialog.resultBuilder.toString())) {
                NfcInfoInputActivity nfcInfoInputActivity = this.activity;
                nfcInfoInputActivity.Z.setupPicker(nfcInfoInputActivity.Z.checkEndDate);
                dateField.setText(nfcInfoInputActivity.Z.resultBuilder.toString());
            }
            // l runs after every copy attempt, even when the result was blank and the field kept
            // its text.
            this.activity.l();
        }
        CompatHelper.setStatusBarStyle(this.activity.getWindow(), FaceSdkManager.getInstance().statusBarMode, true, false);
    }
}
