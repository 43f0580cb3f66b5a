/*
 * Wraps an OkHttp Response and gives its body either as a stream or as text, returning null when
 * the response has no body.
 */
package com.syvonix.lib.applet.net;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class FinHttpResponse {
    private final Response response;

    public FinHttpResponse(@NotNull Response response) {
        Intrinsics.checkNotNullParameter(response, "response");
        this.response = response;
    }

    @Nullable
    public final InputStream stream() {
        ResponseBody responseBody = this.response.body();
        if (responseBody != null) {
            return responseBody.byteStream();
        }
        return null;
    }

    @Nullable
    public final String string() throws java.io.IOException {
        ResponseBody responseBody = this.response.body();
        if (responseBody != null) {
            return responseBody.string();
        }
        return null;
    }
}
