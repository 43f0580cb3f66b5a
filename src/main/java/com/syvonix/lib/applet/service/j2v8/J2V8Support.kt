package com.syvonix.lib.applet.service.j2v8

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.ImageUtils
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * Whether the service can run on J2V8: only once J2V8's native library for this device's ABI has
 * been downloaded and unpacked where getJ2V8SoPath looks (J2V8Downloader puts it there).
 */
object J2V8Support {

    private const val TAG = "J2V8Support"

    @JvmStatic
    fun isLibraryReady(context: Context): Boolean {
        val so = File(StorageUtil.getJ2V8SoPath(context.applicationContext, ImageUtils.getCPUArch()))
        return so.isFile && so.length() > 0
    }

    /**
     * The applet's service can run on J2V8 when it has a main package and the library is there.
     */
    @JvmStatic
    fun isSupported(context: Context, mainPackage: Package?): Boolean {
        val supported = mainPackage != null && isLibraryReady(context)
        FLog.d(TAG, "isSupported:$supported")
        return supported
    }

    @JvmStatic
    fun canUseJ2V8(context: Context, hasPackages: Boolean): Boolean = hasPackages && isLibraryReady(context)
}
