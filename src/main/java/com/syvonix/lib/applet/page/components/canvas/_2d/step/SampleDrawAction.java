/*
 * Draw action that carries one parameter of type T and passes it to each lifecycle callback. The
 * final OnDrawAction methods read the current param and call the matching overload with it, so
 * subclasses override the param-taking versions. setParam changes what the next callback receives.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public class SampleDrawAction<T> implements OnDrawAction {
    /**
     * May be null; the class never checks it.
     */
    private T param;

    public SampleDrawAction(T param) {
        this.param = param;
    }

    public final T getParam() {
        return this.param;
    }

    /**
     * Like the other param-taking overloads, this does nothing beyond its null checks; subclasses
     * override the ones they need.
     */
    public void onCreate(@NotNull MyPaint paint, T param) {
        Intrinsics.checkNotNullParameter(paint, "paint");
    }

    public void onDraw(@NotNull Canvas canvas, @NotNull MyPaint paint, T param) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(paint, "paint");
    }

    public void onPrepare(@NotNull MyPaint paint, T param) {
        Intrinsics.checkNotNullParameter(paint, "paint");
    }

    public void onRecycle(T param) {
    }

    public final void setParam(T param) {
        this.param = param;
    }

    @Override
    public final void onCreate(@NotNull MyPaint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        // param is read at call time, so a setParam made before onCreate takes effect here.
        onCreate(paint, this.param);
    }

    @Override
    public final void onDraw(@NotNull Canvas canvas, @NotNull MyPaint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(paint, "paint");
        onDraw(canvas, paint, this.param);
    }

    @Override
    public final void onPrepare(@NotNull MyPaint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        onPrepare(paint, this.param);
    }

    @Override
    public final void onRecycle() {
        onRecycle(this.param);
    }
}
