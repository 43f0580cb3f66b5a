// Stands in for the face-verification SDK's result callback type (outside code that no registry serves).
package com.dtf.face.verify;

public interface IVerifyResultCallBack {
    void sendResAndExit(String code, String result);
}
