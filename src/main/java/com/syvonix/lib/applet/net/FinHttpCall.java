/*
 * Thin wrapper around one OkHttp Call that exposes cancel and the canceled and executed queries,
 * each delegated unchanged to the wrapped call.
 */
package com.syvonix.lib.applet.net;

import okhttp3.Call;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class FinHttpCall {
    /**
     * Non-null, enforced by the constructor check.
     */
    private final Call call;

    public FinHttpCall(@NotNull Call call) {
        Intrinsics.checkNotNullParameter(call, "call");
        this.call = call;
    }

    public final void cancel() {
        this.call.cancel();
    }

    public final boolean isCanceled() {
        return this.call.isCanceled();
    }

    public final boolean isExecuted() {
        return this.call.isExecuted();
    }
}
