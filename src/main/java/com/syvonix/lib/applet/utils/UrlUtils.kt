package com.syvonix.lib.applet.utils

/**
 * Tells what kind of address a page gives for a picture or file.
 */
object UrlUtils {
    /**
     * A file on the device: a file:// address, an absolute path or one of the applet's finfile://
     * paths.
     */
    @JvmStatic
    fun isLocalFile(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return url.startsWith("file://") || url.startsWith("/") || url.startsWith("finfile://")
    }
}
