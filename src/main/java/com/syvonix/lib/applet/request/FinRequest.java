package com.syvonix.lib.applet.request;

import com.syvonix.lib.applet.core.http.HttpRequest;
import com.syvonix.lib.applet.interfaces.FinCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import v2.b_2;

/**
 * Immutable holder pairing a key and an HTTP request with an optional callback.
 */
public final class FinRequest<T> {

    @NotNull
    private final String key;
    @NotNull
    private final HttpRequest request;
    @Nullable
    private final FinCallback<T> callback;

    /**
     * key and request are required. callback may be null, and getCallback returns it as given.
     */
    public FinRequest(@NotNull String key, @NotNull HttpRequest request, @Nullable FinCallback<T> callback) {
        b_2.u(key, "key");
        b_2.u(request, "request");
        this.key = key;
        this.request = request;
        this.callback = callback;
    }

    @Nullable
    public final FinCallback<T> getCallback() {
        return callback;
    }

    @NotNull
    public final String getKey() {
        return key;
    }

    @NotNull
    public final HttpRequest getRequest() {
        return request;
    }

    @NotNull
    @Override
    public String toString() {
        // Uses the request's and callback's own toString output.
        return "FinRequest(" +
                "key='" + key + '\'' +
                ", request=" + request +
                ", callback=" + callback +
                ')';
    }
}
