/*
 * Wipes a Canvas: drawing colour 0 with PorterDuff CLEAR mode sets every pixel in the clip to
 * fully transparent instead of blending over the existing content.
 */
package com.syvonix.lib.applet.page.components.canvas._2d;

import android.graphics.Canvas;
import android.graphics.PorterDuff;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class _CanvasKt {
    public static final void clear(@NotNull Canvas clear) {
        Intrinsics.checkNotNullParameter(clear, "$this$clear");
        clear.drawColor(0, PorterDuff.Mode.CLEAR);
    }
}
