package com.syvonix.lib.applet.sdk.api.request;

/** The applet that a scanned QR code names. */
public class QrCodeFinAppletRequest extends IFinAppletRequest {

    private final String qrCode;

    QrCodeFinAppletRequest(String qrCode) {
        super(Type.QR_CODE, "", null);
        this.qrCode = qrCode;
    }

    public String getQrCode() { return qrCode; }
}
