package com.syvonix.lib.applet.net;

import com.syvonix.lib.applet.f.c.c0_2;
import com.syvonix.lib.applet.f.c.d0_2;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import v2.b_2;

public final class FinHttpResponse {
    private final c0_2 response;

    public FinHttpResponse(@NotNull c0_2 response) {
        b_2.u(response, "response");
        this.response = response;
    }

    /**
     * Returns null when the response has no body, and does not throw.
     */
    @Nullable
    public final InputStream stream() {
        d0_2 responseBody = this.response.a();
        if (responseBody != null) {
            return responseBody.a();
        }
        return null;
    }

    /**
     * Same null rule as stream when there is no body.
     */
    @Nullable
    public final String string() {
        d0_2 responseBody = this.response.a();
        if (responseBody != null) {
            return responseBody.r();
        }
        return null;
    }
}
