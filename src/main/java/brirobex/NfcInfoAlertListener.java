/*
 * Hides the input activity's g0 view when the alert overlay is cancelled or confirmed; both
 * outcomes are handled the same way.
 */
package brirobex;

import android.view.View;

import com.dtf.face.nfc.ui.NfcInfoInputActivity;
import com.dtf.face.ui.overlay.CommAlertOverlay;

public final class NfcInfoAlertListener implements CommAlertOverlay.CommAlertOverlayListener {
    public final NfcInfoInputActivity activity;

    public NfcInfoAlertListener(NfcInfoInputActivity nfcInfoInputActivity) {
        this.activity = nfcInfoInputActivity;
    }

    @Override
    public final void onCancel() {
        this.activity.g0.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onConfirm() {
        this.activity.g0.setVisibility(View.INVISIBLE);
    }
}
