package com.syvonix.lib.applet.page.components.canvas._2d;

import android.graphics.Canvas;
import android.graphics.PorterDuff;

import org.jetbrains.annotations.NotNull;

import v2.b_2;

public final class _CanvasKt {
    public static final void clear(@NotNull Canvas clear) {
        b_2.u(clear, "$this$clear");
        // CLEAR mode sets every pixel inside the clip to fully transparent.
        clear.drawColor(0, PorterDuff.Mode.CLEAR);
    }
}
