/*
 * Runs a read-error step on the NFC read activity, and acts only while its a0 view is shown. That
 * view is hidden first. Then, unless silent is set, code -53001 either finishes the activity (when
 * f0 is "manual") or passes "Z3005" to l, and any other code calls r.
 */
package brirobex;

import android.view.View;

import com.dtf.face.nfc.ui.NfcReadActivity;

public final class NfcErrorRunnable implements Runnable {
    public final NfcReadActivity activity;
    public final boolean silent;
    public final int errorCode;

    public NfcErrorRunnable(NfcReadActivity nfcReadActivity, boolean silent, int errorCode) {
        this.activity = nfcReadActivity;
        this.silent = silent;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        View statusView = this.activity.a0;
        // A null or hidden a0 makes the runnable do nothing, so running it again after the view is
        // hidden has no effect unless the view was shown in between.
        if (statusView != null && statusView.getVisibility() == View.VISIBLE) {
            this.activity.a0.setVisibility(View.INVISIBLE);
            if (!this.silent) {
                if (this.errorCode == -53001) {
                    if (this.activity.f0.equals("manual")) {
                        this.activity.finish();
                        return;
                    } else {
                        this.activity.l("Z3005");
                        return;
                    }
                }
                this.activity.r();
            }
        }
    }
}
