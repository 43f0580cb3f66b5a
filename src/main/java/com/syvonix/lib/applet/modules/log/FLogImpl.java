/*
 * Logging backend that writes straight to Android's Log at five levels and skips null or empty
 * messages. init and updateConfig only check that their arguments are non-null, and init always
 * returns true. Neither method reads the config, so its path, level and enable flags do not change
 * what the logging methods do.
 */
package com.syvonix.lib.applet.modules.log;

import android.content.Context;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class FLogImpl implements IFLog {
    @Override
    public void d(@NotNull String tag, @Nullable String msg) {
        // tag must be non-null. A null or empty msg returns before anything reaches Log; the other
        // level methods follow the same rule.
        Intrinsics.checkNotNullParameter(tag, "tag");
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.d(tag, msg);
    }

    @Override
    public void e(@NotNull String tag, @Nullable String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.e(tag, msg);
    }

    @Override
    public void i(@NotNull String tag, @Nullable String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.i(tag, msg);
    }

    /**
     * Reports success without opening files or reading fLogConfig; the null checks are its only
     * work.
     */
    @Override
    public boolean init(@NotNull Context context, @NotNull FLogConfig fLogConfig) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fLogConfig, "fLogConfig");
        return true;
    }

    @Override
    public void v(@NotNull String tag, @Nullable String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.v(tag, msg);
    }

    @Override
    public void w(@NotNull String tag, @Nullable String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        if (msg == null || msg.length() == 0) {
            return;
        }
        Log.w(tag, msg);
    }

    /**
     * Like init, this validates its arguments and returns, so later config changes leave this
     * logger as it was.
     */
    @Override
    public void updateConfig(@NotNull Context context, @NotNull FLogConfig fLogConfig) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fLogConfig, "fLogConfig");
    }
}
