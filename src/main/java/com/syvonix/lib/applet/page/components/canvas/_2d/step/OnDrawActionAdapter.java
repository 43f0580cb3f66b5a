/*
 * No-op implementation of OnDrawAction in which each method only checks its arguments for null, so
 * subclasses override just the callbacks they need.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public class OnDrawActionAdapter implements OnDrawAction {
    @Override
    public void onCreate(@NotNull MyPaint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
    }

    @Override
    public void onDraw(@NotNull Canvas canvas, @NotNull MyPaint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(paint, "paint");
    }

    @Override
    public void onPrepare(@NotNull MyPaint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
    }

    /**
     * Nothing to release by default.
     */
    @Override
    public void onRecycle() {
    }
}
