// Stands in for the face-verification SDK's OCR entry (outside code that no registry serves): it
// holds the caller's result listener until release().
package com.dtf.face.ocr.verify;

import com.dtf.face.verify.IOcrResultCallback;

public final class DTFOcrFacade {
    public static IOcrResultCallback ocrListener;

    private DTFOcrFacade() {
    }

    public static void release() {
        ocrListener = null;
    }
}
