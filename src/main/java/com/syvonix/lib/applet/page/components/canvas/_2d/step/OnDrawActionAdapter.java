package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

import org.jetbrains.annotations.NotNull;

import v2.b_2;

/**
 * All callbacks do nothing, so subclasses override only the ones they need.
 */
public class OnDrawActionAdapter implements OnDrawAction {
    @Override
    public void onCreate(@NotNull MyPaint paint) {
        b_2.u(paint, "paint");
    }

    @Override
    public void onDraw(@NotNull Canvas canvas, @NotNull MyPaint paint) {
        b_2.u(canvas, "canvas");
        b_2.u(paint, "paint");
    }

    @Override
    public void onPrepare(@NotNull MyPaint paint) {
        b_2.u(paint, "paint");
    }

    @Override
    public void onRecycle() {
    }
}
