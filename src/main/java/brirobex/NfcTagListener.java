/*
 * Receives tags from NFC reader mode and stores each one in the activity's r0. The tag goes to
 * NfcReadActivity.m right away only while the a0 view is visible; otherwise the read button's
 * listener uses the stored tag later.
 */
package brirobex;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;

import com.dtf.face.nfc.ui.NfcReadActivity;

public final class NfcTagListener implements NfcAdapter.ReaderCallback {
    public final NfcReadActivity activity;

    public NfcTagListener(NfcReadActivity nfcReadActivity) {
        this.activity = nfcReadActivity;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        this.activity.r0 = tag;
        View statusView = this.activity.a0;
        if (statusView != null && statusView.getVisibility() == View.VISIBLE) {
            NfcReadActivity.m(this.activity, tag);
        }
    }
}
