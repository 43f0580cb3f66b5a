package com.syvonix.lib.applet.modules.barcode.flashlight

import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether the device has a flash the scanner can turn on.
 */
object FlashlightSupport {
    fun isSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
}
