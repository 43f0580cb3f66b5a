// Stands in for the face-verification SDK's network callback type (outside code that no registry serves).
package com.dtf.face.network;

public interface APICallback<T> {
    void onSuccess(T result);

    void onError(String code, String message, String detail);
}
