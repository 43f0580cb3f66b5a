/*
 * Desktop shortcut hook: addToDesktop only checks that the context, app info and current path are
 * non-null, then returns. The class is not final, so a subclass can override it.
 */
package com.syvonix.lib.applet.modules.shortcut;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppInfo;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public class ShortcutHandler {
    public void addToDesktop(@NotNull Context context, @NotNull FinAppInfo appInfo, @NotNull String appletCurrentPath) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appInfo, "appInfo");
        Intrinsics.checkNotNullParameter(appletCurrentPath, "appletCurrentPath");
    }
}
