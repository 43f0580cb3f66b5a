package com.syvonix.lib.applet.utils

import android.content.Context

/** Facts about the app the SDK runs in. */
object ApplicationUtils {

    /** The app's label as its manifest gives it; null when it cannot be read. */
    @JvmStatic
    fun getAppName(context: Context): String? = try {
        val appInfo = context.applicationInfo
        context.packageManager.getApplicationLabel(appInfo).toString()
    } catch (e: Exception) {
        null
    }
}
