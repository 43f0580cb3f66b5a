/*
 * Abstract draw action that adds an execute step taking a context and a one-argument callback;
 * subclasses supply both execute and the OnDrawAction methods.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public abstract class AsyncDrawAction<R> implements OnDrawAction {
    public abstract void execute(@NotNull Context context, @NotNull Function1 callback);
}
