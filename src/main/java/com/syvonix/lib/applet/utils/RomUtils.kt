package com.syvonix.lib.applet.utils

import android.os.Build

object RomUtils {
    /**
     * Whether the phone runs Xiaomi's MIUI.
     */
    @JvmStatic
    fun isMiui(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
}
