package com.syvonix.lib.applet.modules.shortcut;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppInfo;

import org.jetbrains.annotations.NotNull;

import v2.b_2;

public class ShortcutHandler {
    /**
     * Only checks its arguments; the class is open, so subclasses can override this.
     */
    public void addToDesktop(@NotNull Context context, @NotNull FinAppInfo appInfo, @NotNull String appletCurrentPath) {
        b_2.u(context, "context");
        b_2.u(appInfo, "appInfo");
        b_2.u(appletCurrentPath, "appletCurrentPath");
    }
}
