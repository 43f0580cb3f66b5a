/*
 * Decides whether an applet runs in debug mode. An AppletDebugMode set in FinAppConfig can force
 * debugging on or off, and otherwise the answer comes from the per-app DebugConfig for the
 * applet's id.
 */
package com.syvonix.lib.applet.debug;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class DebugModeChecker {

    /**
     * Shared instance through which the static entry point reaches the private per-app check.
     */
    public final static DebugModeChecker instance = new DebugModeChecker();

    private DebugModeChecker() {
    }

    public static final boolean isDebugEnabled(@NotNull Context context, @NotNull FinAppConfig finAppConfig, @NotNull FinAppInfo appInfo) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(finAppConfig, "finAppConfig");
        Intrinsics.checkNotNullParameter(appInfo, "appInfo");

        FinAppConfig.AppletDebugMode appletDebugMode = finAppConfig.getAppletDebugMode();

        if (appletDebugMode == null) {
            return instance.isDebugEnabledForApp(context, appInfo.getAppId());
        } else {
            boolean ret = false;
            switch (appletDebugMode) {
                case appletDebugModeEnable:
                    ret = true;
                    break;
                case appletDebugModeForbidden:
                    ret = false;
                    break;
                // Blocks debugging only for apps whose type is exactly "release"; any other type
                // falls back to the per-app setting.
                case appletDebugModeForbiddenRelease:
                    if (Intrinsics.areEqual(appInfo.getAppType(), "release")) {
                        ret = false;
                    } else {
                        ret =  instance.isDebugEnabledForApp(context, appInfo.getAppId());
                    }
                    break;
                // Any other mode value behaves as if no mode were set.
                default:
                    ret = instance.isDebugEnabledForApp(context, appInfo.getAppId());
            }
            return ret;
        }
    }

    /**
     * Without an app id there is no per-app DebugConfig to consult, so debugging stays off.
     */
    private final boolean isDebugEnabledForApp(Context context, String appId) {
        return (appId != null) ? new DebugConfig(context, appId).isDebugEnabled() : false;
    }

}
