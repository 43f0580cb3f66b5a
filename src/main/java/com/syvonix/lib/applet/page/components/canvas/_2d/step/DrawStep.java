package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import org.jetbrains.annotations.NotNull;

/**
 * A named drawing step, run in the create, prepare, draw and recycle phases.
 */
public interface DrawStep {
    @NotNull
    String getName();

    void setName(@NotNull String name);

    void onCreate();

    void onPrepare();

    void onDraw(@NotNull Canvas canvas);

    void onRecycle();
}
