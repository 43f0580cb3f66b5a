package com.syvonix.lib.applet.orientation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.provider.Settings
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Keeps the orientation an applet's activity is shown in: the one last asked for ("portrait",
 * "landscape" or "auto"), put in force by applyOrientation.
 */
abstract class OrientationHandler(private val activity: Activity) {

    private var orientation = "portrait"

    abstract fun onCreate()

    fun activity(): Activity = activity

    /** Whether the device's auto-rotate setting is on. */
    fun isAutoRotate(): Boolean =
        Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

    fun updateOrientation(orientation: String) {
        this.orientation = orientation
    }

    /** Puts the last orientation in force; an unknown value keeps portrait. */
    fun applyOrientation() {
        val requested = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        val home = activity as? FinAppHomeActivity
        if (home != null) {
            home.requestOrientation(requested)
        } else {
            activity.requestedOrientation = requested
        }
    }
}
