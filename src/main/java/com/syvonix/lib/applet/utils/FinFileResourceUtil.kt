package com.syvonix.lib.applet.utils

import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getMimeTypeForExtension
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.FileInputStream

/**
 * Serves the applet's finfile:// files (its usr, temp and store folders) to its web views.
 */
object FinFileResourceUtil {

    private const val TAG = "FinFileResourceUtil"

    /**
     * The file a finfile:// URL names (its query left aside), readable by the applet's pages from any
     * origin; null for any other URL and for a file that isn't there.
     */
    fun getFinFileResource(host: Host, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith("finfile://")) {
            return null
        }
        val path = url.substringBefore('?').substringBefore('#')
        // A path in no area (or climbing out of one) comes back unchanged: it names no file.
        val localPath = try {
            host.appConfig.getLocalFileAbsolutePath(host.activity, path)
        } catch (e: Exception) {
            FLog.e(TAG, "getFinFileResource $url", e)
            return null
        }
        val file = File(localPath)
        if (localPath == path || !file.isFile) {
            FLog.d(TAG, "getFinFileResource no file for $url")
            return null
        }
        return WebResourceResponse(
            getMimeTypeForExtension(file.extension) ?: "application/octet-stream",
            "UTF-8",
            FileInputStream(file)
        ).apply {
            responseHeaders = mapOf(
                "Access-Control-Allow-Origin" to "*",
                "Access-Control-Allow-Headers" to "Content-Type",
                "Cache-Control" to "no-store, no-cache"
            )
        }
    }
}
