// Stands in for the face-verification SDK's OCR result callback (outside code that no registry serves).
package com.dtf.face.verify;

import com.dtf.face.api.IDTUIListener;

public interface IOcrResultCallback {
    void updateOcrInfo(String name, String num);

    boolean needUseOss();

    void updateFrontBitmap(byte[] data);

    void updateBackBitmap(byte[] data);

    IDTUIListener getUiCustomListener();

    void sendResAndExit(String result);

    /** The face screen the OCR flow goes on to. */
    Class getFaceVerifyClazz();
}
