// Stands in for the face-verification SDK's NFC read status panel (outside code that no registry
// serves): a view showing the read's state (0 ready, 1 waiting for the card, 2 reading, 3 failed,
// 4 timed out) and its text.
package com.dtf.face.nfc.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NfcReadStatusDialog extends LinearLayout {
    private static final String[] TEXTS = {"Ready", "Hold the card to the phone", "Reading the card", "Reading failed", "Timed out"};
    public final TextView text;
    public int status;

    public NfcReadStatusDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        addView(text);
    }

    public void setDialogStatus(int status) {
        b(status, TEXTS[status]);
    }

    public void b(int status, String message) {
        this.status = status;
        text.setText(message);
    }
}
