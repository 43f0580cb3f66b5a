/*
 * Composite draw step that forwards each lifecycle call (create, prepare, draw, recycle) to its
 * child steps in list order, so a group can stand wherever a single DrawStep is used. The group
 * keeps the list it was given rather than a copy, and its name starts empty.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class DrawStepGroup implements DrawStep {
    @NotNull
    private String name;
    private final List<DrawStep> steps;

    @SuppressWarnings("unchecked")
    public DrawStepGroup(@NotNull List<? extends DrawStep> steps) {
        Intrinsics.checkNotNullParameter(steps, "steps");
        // The cast lets the wildcard list be stored as List<DrawStep>; the group only iterates it
        // and never adds to it.
        this.steps = (List<DrawStep>) steps;
        this.name = "";
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    @Override
    public void onCreate() {
        // Children run in list order; an empty list makes every lifecycle call a no-op.
        for (DrawStep step : this.steps) {
            step.onCreate();
        }
    }

    @Override
    public void onDraw(@NotNull Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        for (DrawStep step : this.steps) {
            step.onDraw(canvas);
        }
    }

    @Override
    public void onPrepare() {
        for (DrawStep step : this.steps) {
            step.onPrepare();
        }
    }

    @Override
    public void onRecycle() {
        for (DrawStep step : this.steps) {
            step.onRecycle();
        }
    }

    @Override
    public void setName(@NotNull String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }
}
