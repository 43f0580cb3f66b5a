// Stands in for the face-verification SDK's scan-fragment callback (outside code that no registry serves).
package com.dtf.face.api;

public interface IDTFragmentCallBack {
    void onPhotinusEnd();

    void onVerifyBegin();

    void onPhotinusInterrupt();

    void onCameraPreviewBegin(int kind);
}
