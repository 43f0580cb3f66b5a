package com.syvonix.lib.applet.modules.callback;

import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * A FinCallback whose callers override only what they need; the rest does nothing.
 */
public abstract class FinSimpleCallback<T> implements FinCallback<T> {
    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(int code, String error) {
    }

    @Override
    public void onProgress(int status, String info) {
    }
}
