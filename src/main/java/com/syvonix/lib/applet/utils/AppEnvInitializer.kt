package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.debug.DebugConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host

/**
 * Puts a started applet's environment in force once its configuration has been read (the app
 * init step of its launch).
 */
object AppEnvInitializer {

    /**
     * The settings the applet was started with become its process's (FinAppEnv: the applet
     * folders, texts and pickers read them outside the host app's process), and a "debug" flag in
     * the applet's configuration becomes its per-applet debug setting (DebugModeChecker reads it
     * where the SDK settings leave debugging to the applet); without the flag that setting stays.
     */
    @JvmStatic
    fun initialize(
        host: Host,
        activity: Activity,
        finAppInfo: FinAppInfo,
        finAppConfig: FinAppConfig,
        appConfig: AppConfig
    ) {
        FinAppEnv.setup(finAppConfig, host.isSingleProcess)
        val appId = finAppInfo.appId
        if (!appId.isNullOrEmpty() && appConfig.configJson.has("debug")) {
            DebugConfig(activity, appId).setDebugEnabled(appConfig.configJson.optBoolean("debug"))
        }
    }
}
