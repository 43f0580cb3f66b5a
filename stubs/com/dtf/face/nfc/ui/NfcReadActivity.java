// Stands in for the face-verification SDK's e-ID read screen (outside code that no registry
// serves): a plain activity over the program's NFC listeners. In "auto" mode it waits for a card
// at once; a card is read through Android's NFC reader mode (Robolectric's tags under test) and
// sent to the verification cloud stand-in, whose answer goes to NfcVerifyCallback. In "manual" mode
// the read button starts a read and the back button leaves (NfcReadClickListener 0 and 1).
package com.dtf.face.nfc.ui;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dtf.face.network.ZimServer;
import com.dtf.face.nfc.ui.dialog.NfcReadStatusDialog;
import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.yhkj.ixy.R;

import java.util.Arrays;

import app.bridge.platform.FaceSdkManager;
import app.faceverify.CountdownTimer;
import brirobex.NfcErrorRunnable;
import brirobex.NfcReadClickListener;
import brirobex.NfcTagListener;
import brirobex.NfcVerifyCallback;

public class NfcReadActivity extends Activity {
    /** The screen's state: 0 ready, 1 waiting for a card, 2 reading. */
    public static int u0;
    public NfcReadStatusDialog a0;
    /** "manual" waits for the read button; any other mode waits for a card at once. */
    public String f0 = "auto";
    public long g0;
    public CountdownTimer i0_3;
    public CommAlertOverlay j0;
    public View k0;
    public View l0;
    /** Reads tried on this screen. */
    public int m0;
    /** Seconds to wait for a card. */
    public int n0 = 30;
    public Tag r0;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtf_nfc_read);
        if (getIntent().hasExtra("mode")) {
            f0 = getIntent().getStringExtra("mode");
        }
        n0 = getIntent().getIntExtra("timeout", n0);
        k0 = findViewById(R.id.nfc_read_button);
        l0 = findViewById(R.id.nfc_back_button);
        k0.setOnClickListener(new NfcReadClickListener(this, 0));
        l0.setOnClickListener(new NfcReadClickListener(this, 1));
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.enableReaderMode(this, new NfcTagListener(this), NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_A, null);
        }
        if (!"manual".equals(f0)) {
            g0 = System.currentTimeMillis();
            a0 = p();
            a0.setVisibility(View.VISIBLE);
            o();
        }
    }

    /** Reads the card: only an ISO-DEP card (an e-ID chip) is sent on; any other card fails the read. */
    public static void m(NfcReadActivity activity, Tag tag) {
        activity.m0++;
        u0 = 2;
        activity.runOnUiThread(() -> activity.p().setDialogStatus(2));
        if (!Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName())) {
            activity.runOnUiThread(() -> activity.p().setDialogStatus(3));
            activity.handler.postDelayed(new NfcErrorRunnable(activity, false, -53002), 1000);
            return;
        }
        String zimId = FaceSdkManager.getInstance().zimId;
        ZimServer.verifyNfc(zimId, tag.getId(), new NfcVerifyCallback(activity, zimId, activity.g0));
    }

    /** Ends the screen with the read's result code. */
    public void l(String code) {
        if (i0_3 != null) {
            i0_3.cancel();
        }
        finish();
        FaceSdkManager.getInstance().sendResponse(code, null);
    }

    /** Back to the ready state after a failed read. */
    public void r() {
        u0 = 0;
        r0 = null;
        k0.setEnabled(true);
        l0.setEnabled(true);
    }

    /** The NFC-off prompt. */
    public CommAlertOverlay q() {
        if (j0 == null) {
            j0 = findViewById(R.id.nfc_alert_overlay);
        }
        return j0;
    }

    public NfcReadStatusDialog p() {
        if (a0 == null) {
            a0 = findViewById(R.id.nfc_read_status);
        }
        return a0;
    }

    /** Waits for a card. */
    public void o() {
        u0 = 1;
        p().setDialogStatus(1);
    }

    /** The read's progress; -1 stops it (the wait ran out), leaving the read button usable. */
    public void n(int progress, boolean reading) {
        if (progress < 0) {
            u0 = 0;
            runOnUiThread(() -> k0.setEnabled(true));
        } else {
            u0 = reading ? 2 : 1;
        }
    }
}
