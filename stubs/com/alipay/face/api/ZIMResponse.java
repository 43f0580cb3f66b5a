// Stands in for the face-verification SDK (outside code that no registry serves): a verification's result code and reason.
package com.alipay.face.api;

public final class ZIMResponse {
    public int code;
    public String reason;

    public ZIMResponse(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
