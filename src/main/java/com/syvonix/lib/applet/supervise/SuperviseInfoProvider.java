/*
 * Collects the app's package name, Android system version, device id, the DeviceInfo2 string, and
 * its version name and code into one SuperviseInfo. Null version and DeviceInfo2 values become
 * empty strings. Every other field is set to an empty string.
 */
package com.syvonix.lib.applet.supervise;

import android.content.Context;

import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.DeviceInfo2;
import com.syvonix.lib.applet.modules.common.DeviceManager;
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo;
import com.syvonix.lib.applet.utils.AppInfoUtils;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * 获取监管上报中需要上传的信息
 */
public final class SuperviseInfoProvider {
    private final Context context;

    public SuperviseInfoProvider(@NotNull Context context) {
        this.context = context;
    }

    /**
     * 获取监管上报的信息
     */
    @NotNull
    public final SuperviseInfo buildSuperviseInfo() {
        // A new DeviceManager is built on each call, so the device id is fetched again each time.
        DeviceManager deviceManager = new DeviceManager(context);
        String bundleId = context.getPackageName();
        String systemVersion = CommonKt.getAndroidSystemVersion();
        String deviceId = deviceManager.getDeviceId();
        String netType = DeviceInfo2.getDeviceInfo();
        if (netType == null) {
            netType = "";
        }
        String appVersion = AppInfoUtils.getVersionName(context);
        if (appVersion == null) {
            appVersion = "";
        }
        String appVersionCode = AppInfoUtils.getVersionCode(context);
        if (appVersionCode == null) {
            appVersionCode = "";
        }
        Intrinsics.checkNotNullExpressionValue(bundleId, "bundleId");
        // The constructor takes positional strings, so the order here decides which field each
        // value fills. For example, the DeviceInfo2 string is the tenth argument and the package
        // name the last.
        return new SuperviseInfo(
                systemVersion,
                "",
                "",
                deviceId,
                "",
                "",
                "",
                "",
                "",
                netType,
                "",
                "",
                appVersion,
                appVersionCode,
                bundleId
        );
    }
}
