package com.syvonix.lib.applet.interfaces;

/**
 * The SDK's result callback: one success or one error, with progress reports before it.
 */
public interface FinCallback<T> {
    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int status, String info);
}
