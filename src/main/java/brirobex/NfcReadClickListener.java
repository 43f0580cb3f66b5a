/*
 * Handles the two buttons of the NFC read screen: action 0 starts a card read, and any other
 * action goes back. Starting a read checks that NFC is on, with an extra vendor query on some
 * devices; on failure it shows a message in j0 and disables k0 and l0. When the checks pass, it
 * sets a countdown timer and shows the a0 status view. It then either reads a tag that
 * NfcTagListener already stored in r0, or calls o.
 */
package brirobex;

import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import app.bridge.platform.PlatformBridge;
import app.faceverify.CountdownTimer;

import com.dtf.face.log.RecordService;
import com.dtf.face.nfc.ui.NfcReadActivity;
import com.dtf.face.nfc.ui.dialog.NfcReadStatusDialog;
import com.yhkj.ixy.R;

import storage.FileUtils;

public final class NfcReadClickListener implements View.OnClickListener {
    public final int action;
    public final NfcReadActivity activity;

    public NfcReadClickListener(NfcReadActivity nfcReadActivity, int action) {
        this.action = action;
        this.activity = nfcReadActivity;
    }

    @Override
    public final void onClick(View view) {
        boolean nfcReady;
        switch (this.action) {
            case 0:
                NfcReadActivity nfcReadActivity = this.activity;
                // Both local variables below refer to the same activity. g0 takes the click time
                // in milliseconds, and k0 stays disabled until the status view is shown.
                nfcReadActivity.g0 = System.currentTimeMillis();
                this.activity.k0.setEnabled(false);
                FileUtils.readCount++;
                NfcReadActivity nfcReadActivity2 = this.activity;
                nfcReadActivity2.j0 = nfcReadActivity2.q();
                // When q returns null, every NFC check is skipped and the read goes straight to
                // the timer setup.
                if (this.activity.j0 != null) {
                    NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this.activity);
                    // A device without an NFC adapter counts the same as one with NFC switched
                    // off.
                    if (defaultAdapter != null && defaultAdapter.isEnabled()) {
                        nfcReady = true;
                    } else {
                        nfcReady = false;
                    }
                    if (!nfcReady) {
                        this.activity.j0.setMessageText(this.activity.getResources().getString(R.string.dtf_nfc_open_nfc_and_retry));
                        this.activity.j0.setVisibility(View.VISIBLE);
                        this.activity.k0.setEnabled(false);
                        this.activity.l0.setEnabled(false);
                        return;
                    }
                    // On vivo devices card reading is a separate switch, queried from the vendor NFC service.
                    if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
                        try {
                            // Any failure here is recorded, and nfcReady stays true from the adapter
                            // check, so reading proceeds.
                            IBinder iBinder = (IBinder) Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class).invoke(null, "nfc");
                            // Each parcel is recycled in a finally block, so a failing transact or
                            // readException still frees them before the outer catch records the
                            // error.
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("android.nfc.INfcAdapter");
                                data.writeString("vivo");
                                iBinder.transact(6, data, reply, 0);
                                reply.readException();
                                IBinder vivoBinder = reply.readStrongBinder();
                                Parcel vivoData = Parcel.obtain();
                                Parcel vivoReply = Parcel.obtain();
                                try {
                                    vivoData.writeInterfaceToken("com.vivo.nfc.IVivoNfcAdapter");
                                    vivoBinder.transact(3, vivoData, vivoReply, 0);
                                    vivoReply.readException();
                                    // Any nonzero int in the reply counts as enabled; only a zero
                                    // reply sets nfcReady false here.
                                    nfcReady = vivoReply.readInt() != 0;
                                    Log.i("AntTest", "No exception end with result: " + nfcReady);
                                } finally {
                                    vivoReply.recycle();
                                    vivoData.recycle();
                                }
                            } finally {
                                reply.recycle();
                                data.recycle();
                            }
                        } catch (Throwable th) {
                            RecordService.getInstance().recordException(th);
                        }
                    }
                    // nfcReady can be false here only when the vendor query returned zero, so the
                    // message names that card-reading switch rather than NFC itself.
                    if (!nfcReady) {
                        this.activity.j0.setMessageText(this.activity.getResources().getString(R.string.dtf_nfc_vivo_read_card_not_open));
                        this.activity.j0.setVisibility(View.VISIBLE);
                        this.activity.k0.setEnabled(false);
                        this.activity.l0.setEnabled(false);
                        return;
                    }
                    this.activity.j0.setVisibility(View.GONE);
                }
                // The timer is built from the activity's n0 and a bridge wrapping this listener,
                // and is stored in i0_3 before the status view is fetched.
                nfcReadActivity.i0_3 = new CountdownTimer(nfcReadActivity2.n0, new PlatformBridge(this));
                this.activity.a0 = this.activity.p();
                NfcReadStatusDialog nfcReadStatusDialog = this.activity.a0;
                // The status view is shown, and k0 re-enabled, only if it was not already visible,
                // so a repeated click does not reset its status to 0.
                if (nfcReadStatusDialog != null && nfcReadStatusDialog.getVisibility() != View.VISIBLE) {
                    this.activity.k0.setEnabled(true);
                    this.activity.a0.setVisibility(View.VISIBLE);
                    this.activity.a0.setDialogStatus(0);
                }
                // A tag found before the click is read at once. Otherwise o is called, and since
                // a0 is now visible, a later tag is handed to NfcReadActivity.m by NfcTagListener
                // itself.
                if (this.activity.r0 != null) {
                    NfcReadActivity.m(this.activity, this.activity.r0);
                    return;
                } else {
                    this.activity.o();
                    return;
                }
            default:
                this.activity.onBackPressed();
                return;
        }
    }
}
