package com.syvonix.lib.applet.utils

import android.content.Context

/** The host app as reports name it: its package, its label and its version name. */
val Context.appId: String?
    get() = packageName

val Context.appName: String?
    get() = applicationInfo.loadLabel(packageManager).toString()

val Context.appVersion: String?
    get() = try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: Exception) {
        null
    }
