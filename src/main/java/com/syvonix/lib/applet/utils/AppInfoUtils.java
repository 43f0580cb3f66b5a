package com.syvonix.lib.applet.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The host app's context and version, for the SDK's headers and reports.
 */
public final class AppInfoUtils {
    private AppInfoUtils() {
    }

    /**
     * The host app's Application, read from the running process; null when there is none yet.
     */
    @SuppressLint("PrivateApi")
    public static Context getContext() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) application;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The host app's version name, or "" when it can't be read.
     */
    public static String getAppVersion() {
        Context context = getContext();
        String versionName = context == null ? null : getVersionName(context);
        return versionName == null ? "" : versionName;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return null;
        }
        return String.valueOf(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
