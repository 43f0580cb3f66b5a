/*
 * Immutable holder that pairs an OkHttp Request with a string key and an optional callback typed
 * to the expected result T. All three are fixed at construction and exposed only through getters.
 */
package com.syvonix.lib.applet.request;

import okhttp3.Request;
import com.syvonix.lib.applet.interfaces.FinCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class FinRequest<T> {

    @NotNull
    private final String key;
    @NotNull
    private final Request request;
    @Nullable
    private final FinCallback<T> callback;

    /**
     * key and request must be non-null and are checked on entry. callback may be null, so users of
     * getCallback must handle its absence.
     */
    public FinRequest(@NotNull String key, @NotNull Request request, @Nullable FinCallback<T> callback) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(request, "request");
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
    public final Request getRequest() {
        return request;
    }

    @NotNull
    @Override
    public String toString() {
        // The output includes the Request's own text, which contains its URL, and the callback's
        // toString.
        return "FinRequest(" +
                "key='" + key + '\'' +
                ", request=" + request +
                ", callback=" + callback +
                ')';
    }
}
