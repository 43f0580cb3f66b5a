package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.os.Build
import com.syvonix.lib.applet.main.FinAppConfigHolder
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions

/**
 * Checks on the SDK's activities: whether one still lives, and whether the SDK is set up in its
 * process (a process the system restarted brings back activities without it).
 */
object ActivityChecker {

    private const val TAG = "ActivityChecker"

    /** Finishes an SDK activity started in a process where the SDK has no configuration. */
    @JvmStatic
    fun check(activity: Activity) {
        if (FinAppConfigHolder.getConfig() == null) {
            FLog.w(TAG, "SDK not initialized, finishing ${activity.javaClass.simpleName}")
            activity.finish()
        }
    }

    @JvmStatic
    fun isFinishingOrDestroyed(activity: Activity?): Boolean =
        activity == null || activity.isFinishing || activity.isDestroyed

    @JvmStatic
    fun isActivityFinished(activity: Activity?): Boolean = isFinishingOrDestroyed(activity)

    @JvmStatic
    fun isActivityAlive(activity: Activity?): Boolean = !isFinishingOrDestroyed(activity)

    /** The storage permission that saving to the album needs (none from Android 11 on). */
    @JvmStatic
    fun checkPermissions(
        activity: Activity,
        onGranted: () -> Unit,
        onDenied: (Array<String>) -> Unit,
        onDisabledRequest: () -> Unit
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            onGranted()
            return
        }
        askForPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onGranted(onGranted)
            .onDenied(onDenied)
            .onDisallowByApplet(onDisabledRequest)
            .go()
    }
}
