package app.core;

import android.os.Build;

/** The device as the login gateway is told of it. */
public final class DeviceInfo {
    public static String deviceName = Build.MODEL;
    public static String osName = "android" + Build.VERSION.RELEASE;
    public static String osLevel = String.valueOf(Build.VERSION.SDK_INT);

    private DeviceInfo() {
    }
}
