// Stands in for the face-verification SDK (outside code that no registry serves): told a verification's result.
package com.alipay.face.api;

public interface ZIMCallback {
    boolean response(ZIMResponse response);
}
