package nfcread;

import com.dtf.face.nfc.ui.NfcReadActivity;

/** An NFC read on its activity. */
public final class ReadSession {
    public final NfcReadActivity activity;

    public ReadSession(NfcReadActivity activity) {
        this.activity = activity;
    }
}
