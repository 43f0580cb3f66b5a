package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.main.FinAppletInfoDecryptor;

/** An applet whose start information (store, id or code id, type, sequence) the caller holds encrypted. */
public class DecryptFinAppletRequest extends IFinAppletRequest {

    private final String encryptedInfo;

    DecryptFinAppletRequest(String encryptedInfo) {
        super(Type.DECRYPT, "", null);
        this.encryptedInfo = encryptedInfo;
    }

    public String getEncryptedInfo() { return encryptedInfo; }

    public FinAppletInfoDecryptor.Result decryptWith(FinAppletInfoDecryptor decryptor) {
        return decryptor.decrypt(encryptedInfo);
    }
}
