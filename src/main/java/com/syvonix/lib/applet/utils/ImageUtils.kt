package com.syvonix.lib.applet.utils

import android.os.Build

object ImageUtils {

    /**
     * The device's preferred ABI, the one whose native libraries are loaded.
     */
    @JvmStatic
    fun getCPUArch(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
}
