/*
 * Accepts native-view success and failure results and discards them: each method only rejects a
 * null map, then returns, so passing this object means the caller ignores the outcome.
 */
package com.syvonix.lib.applet.media.video.callback;

import com.syvonix.lib.applet.interfaces.INativeView;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class NativeViewCallback implements INativeView.ICallback {

    @Override
    public void onSuccess(@NotNull Map<String, ? extends Object> data) {
        Intrinsics.checkNotNullParameter(data, "data");
    }

    @Override
    public void onFail(@NotNull Map<String, ? extends Object> data) {
        Intrinsics.checkNotNullParameter(data, "data");
    }

}
