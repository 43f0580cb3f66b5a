// Stands in for the face-verification SDK's e-ID validity input screen (outside code that no
// registry serves): two date fields filled through the program's DatePickerDialog (the start date
// may not lie after today), and an alert when the end date lies before the start date.
package com.dtf.face.nfc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.yhkj.ixy.R;

import brirobex.NfcInfoAlertListener;
import brirobex.NfcInfoDismissListener;
import datepicker.DatePickerDialog;

public class NfcInfoInputActivity extends Activity {
    /** The screen's layout. */
    public static int i0_3 = R.layout.dtf_nfc_info_input;
    public DatePickerDialog Z;
    public CommAlertOverlay g0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(i0_3);
        g0 = findViewById(R.id.nfc_info_alert_overlay);
        m().setOnClickListener(v -> pick(true));
        q().setOnClickListener(v -> pick(false));
        findViewById(R.id.nfc_info_next).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("startDate", m().getText().toString())
                    .putExtra("endDate", q().getText().toString()));
            finish();
        });
        l();
    }

    private void pick(boolean start) {
        Z = new DatePickerDialog(this, start);
        Z.initialDate = (start ? m() : q()).getText().toString();
        Z.setOnDismissListener(new NfcInfoDismissListener(this, start));
        Z.show();
    }

    /** The start date field. */
    public TextView m() {
        return findViewById(R.id.nfc_info_start_date);
    }

    /** The end date field. */
    public TextView q() {
        return findViewById(R.id.nfc_info_end_date);
    }

    /** Checks the dates: next is enabled with both set in order; an end before the start shows the alert. */
    public void l() {
        String start = m().getText().toString();
        String end = q().getText().toString();
        boolean both = !start.isEmpty() && !end.isEmpty();
        boolean ordered = both && end.compareTo(start) >= 0;
        findViewById(R.id.nfc_info_next).setEnabled(ordered);
        if (both && !ordered) {
            g0.setTitleText(getString(R.string.dtf_nfc_date_order));
            g0.setButtonType(false);
            g0.setConfirmText(getString(R.string.dtf_message_box_btn_ok_tip));
            g0.setCommAlertOverlayListener(new NfcInfoAlertListener(this));
            g0.setVisibility(0);
        }
    }
}
