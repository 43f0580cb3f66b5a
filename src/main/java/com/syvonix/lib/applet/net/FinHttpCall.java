package com.syvonix.lib.applet.net;

import com.syvonix.lib.applet.f.c.e_2;

import org.jetbrains.annotations.NotNull;

import v2.b_2;

/**
 * Thin wrapper that passes cancel and state queries to the wrapped call.
 */
public final class FinHttpCall {
    private final e_2 call;

    public FinHttpCall(@NotNull e_2 call) {
        b_2.u(call, "call");
        this.call = call;
    }

    public final void cancel() {
        this.call.cancel();
    }

    public final boolean isCanceled() {
        return this.call.b();
    }

    public final boolean isExecuted() {
        return this.call.d();
    }
}
