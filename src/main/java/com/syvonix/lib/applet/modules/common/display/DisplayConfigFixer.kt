/*
 * Keeps an app's Resources in line with the system display metrics and optionally resets the
 * user's font scale and locale. Four top-level flags record which mismatches have already been
 * logged, so each kind is logged once until resetChangeFlags clears them. setupConfig logs any new
 * mismatch, then, when auto density fixing is enabled, copies the system density, dpi and screen
 * dp sizes into this Resources object. Unless excludeUserChange is set, it also forces font scale
 * 1 and the LocaleManager locale, and it calls updateConfiguration only if some field actually
 * changed.
 */
package com.syvonix.lib.applet.modules.common.display

import android.content.res.Resources
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.LocaleManager

/**
 * These flags are shared across every Resources object, so a mismatch logged for one is not logged
 * again for any other until reset.
 */
var isDensityChanged = false
var isDensityDpiChanged = false
var isScreenWidthChanged = false
var isScreenHeightChanged = false

fun resetChangeFlags() {
    isDensityChanged = false
    isDensityDpiChanged = false
    isScreenWidthChanged = false
    isScreenHeightChanged = false
}

fun Resources.setupConfig(excludeUserChange: Boolean) {
    val metrics = this.displayMetrics
    val config = this.configuration
    val systemResources = Resources.getSystem()
    val systemMetrics = systemResources.displayMetrics
    val systemConfig = systemResources.configuration

    val systemDensity = systemMetrics.density
    val systemDensityDpi = systemMetrics.densityDpi

    val systemScreenWidthDp = systemConfig.screenWidthDp
    val systemScreenHeightDp = systemConfig.screenHeightDp

    // Each mismatch with the system values is logged only once.
    var changes = ""
    if (!isDensityChanged && metrics.density != systemDensity) {
        isDensityChanged = true
        changes += "\ndensity:${metrics.density} system:${systemDensity}"
    }
    if (!isDensityDpiChanged && metrics.densityDpi != systemDensityDpi) {
        isDensityDpiChanged = true
        changes += "\ndensityDpi:${metrics.densityDpi} system:${systemDensityDpi}"
    }
    if (!isScreenWidthChanged && config.screenWidthDp != systemScreenWidthDp) {
        isScreenWidthChanged = true
        changes += "\nscreenWidthDp:${config.screenWidthDp} system:${systemScreenWidthDp}"
    }
    if (!isScreenHeightChanged && config.screenHeightDp != systemScreenHeightDp) {
        isScreenHeightChanged = true
        changes += "\nscreenHeightDp:${config.screenHeightDp} system:${systemScreenHeightDp}"
    }
    if (changes.isNotEmpty()) {
        FLog.d("Resources", "diff density $changes")
    }

    // FinAppClient's config wins when present. Otherwise FinAppEnv's setting is read only if
    // FinAppEnv is initialized, and the value is false if it is not.
    val autoFixDensity = FinAppClient.finAppConfig?.isAutoFixDensity
            ?: (FinAppEnv.isInit() && FinAppEnv.finAppConfig.isAutoFixDensity)
    var updateConfiguration = false
    if (autoFixDensity) {
        if (metrics.density != systemDensity) {
            // For example, an app density of 2.5 against a system density of 3.0 is overwritten to
            // 3.0.
            metrics.density = systemDensity
            updateConfiguration = true
        }
        if (metrics.densityDpi != systemDensityDpi) {
            metrics.densityDpi = systemDensityDpi
            updateConfiguration = true
        }
        if (config.screenWidthDp != systemScreenWidthDp) {
            config.screenWidthDp = systemScreenWidthDp
            updateConfiguration = true
        }
        if (config.screenHeightDp != systemScreenHeightDp) {
            config.screenHeightDp = systemScreenHeightDp
            updateConfiguration = true
        }
    }

    if (!excludeUserChange) {
        // A user font scale such as 1.3 is forced back to 1.
        if (config.fontScale != 1f) {
            config.fontScale = 1f
            updateConfiguration = true
        }
        val locale = LocaleManager.currentLocale()
        if (config.locale != locale) {
            LocaleManager.applyLocale(config, locale)
            updateConfiguration = true
        }
    }
    if (updateConfiguration) {
        // The fields above were changed directly on this object's metrics and configuration. This
        // call applies them and is skipped when nothing differed.
        this.updateConfiguration(config, metrics)
    }
}
