/*
 * Mutable settings holder for the logging module: an app id, a logging switch, a console switch, a
 * level, a maximum age value and a log folder. Each field has a plain getter and setter, and only
 * the level setter rejects null.
 */
package com.syvonix.lib.applet.modules.log;

import com.syvonix.xlog.XLogLevel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class FLogConfig {
    @Nullable
    private String appId;
    /**
     * Defaults to false, so logging stays off until it is set.
     */
    private boolean enableLog;
    /**
     * Besides the level, this is the only field that starts with a non-default value: console
     * output starts on.
     */
    private boolean enableXLogConsole = true;
    @NotNull
    private XLogLevel logLevel = XLogLevel.LEVEL_NONE;
    /**
     * Zero until set; the class places no bounds on it.
     */
    private long logMaxAliveSec;
    /**
     * May stay null; nothing here supplies a default folder.
     */
    @Nullable
    private String logPath;

    @Nullable
    public final String getAppId() {
        return this.appId;
    }

    public final boolean getEnableLog() {
        return this.enableLog;
    }

    public final boolean getEnableXLogConsole() {
        return this.enableXLogConsole;
    }

    @NotNull
    public final XLogLevel getLogLevel() {
        return this.logLevel;
    }

    public final long getLogMaxAliveSec() {
        return this.logMaxAliveSec;
    }

    @Nullable
    public final String getLogPath() {
        return this.logPath;
    }

    public final void setAppId(@Nullable String appId) {
        this.appId = appId;
    }

    public final void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public final void setEnableXLogConsole(boolean enableXLogConsole) {
        this.enableXLogConsole = enableXLogConsole;
    }

    public final void setLogLevel(@NotNull XLogLevel logLevel) {
        // Throws on null, which keeps getLogLevel non-null.
        Intrinsics.checkNotNullParameter(logLevel, "<set-?>");
        this.logLevel = logLevel;
    }

    public final void setLogMaxAliveSec(long logMaxAliveSec) {
        this.logMaxAliveSec = logMaxAliveSec;
    }

    public final void setLogPath(@Nullable String logPath) {
        this.logPath = logPath;
    }
}
