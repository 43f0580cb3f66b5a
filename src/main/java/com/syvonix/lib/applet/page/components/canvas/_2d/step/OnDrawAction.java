package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

import org.jetbrains.annotations.NotNull;

/**
 * One canvas call, run in phases against the shared paint.
 */
public interface OnDrawAction {
    void onCreate(@NotNull MyPaint paint);

    void onPrepare(@NotNull MyPaint paint);

    void onDraw(@NotNull Canvas canvas, @NotNull MyPaint paint);

    void onRecycle();
}
