package nfcread;

import com.dtf.face.nfc.ui.NfcReadActivity;

/** The NFC read's callback on its activity. */
public final class ReadCallback {
    public final NfcReadActivity activity;

    public ReadCallback(NfcReadActivity activity) {
        this.activity = activity;
    }
}
