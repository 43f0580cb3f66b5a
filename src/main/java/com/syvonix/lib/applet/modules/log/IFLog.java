/*
 * Takes FLog's console output by level. FLog's init hands its config to init, and its d, i, w and
 * e calls arrive with a tag that is never null, while msg may be null.
 */
package com.syvonix.lib.applet.modules.log;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A log output that FLog hands its lines to.
 */
public interface IFLog {
    void d(@NotNull String tag, @Nullable String msg);

    void e(@NotNull String tag, @Nullable String msg);

    void i(@NotNull String tag, @Nullable String msg);

    /**
     * The result is what FLog.init returns to its caller.
     */
    boolean init(@NotNull Context context, @NotNull FLogConfig fLogConfig);

    void v(@NotNull String tag, @Nullable String msg);

    void w(@NotNull String tag, @Nullable String msg);

    void updateConfig(@NotNull Context context, @NotNull FLogConfig fLogConfig);
}
