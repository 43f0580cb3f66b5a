package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getMimeTypeForExtension
import com.syvonix.lib.applet.modules.log.FLog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the applet's finfile:// files (its usr, temp and store folders) to its web views, and the
 * slices of files that a temp URL names (createTempUrl).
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
        if (url.startsWith(TEMP_URL_PREFIX)) {
            return getTempUrlResource(url)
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

    /** The file [name] in the applet's temp folder (finfile://temp/), which is made when absent. */
    fun getTempFinFile(context: Context, appConfig: AppConfig, name: String): File =
        File(AbsAppletDirProvider.convertFinFilePath(context, appConfig, "finfile://temp/$name"))

    private const val TEMP_URL_PREFIX = "finfile://tempurl/"

    /** The files (and their query: position or skip, length ...) that temp URLs name, by id. */
    private val tempUrls = ConcurrentHashMap<String, Pair<File, Map<String, String>>>()

    /**
     * A URL by which the applet's pages read a file, or the slice of it that the query's position
     * (or skip) and length give; the query is kept in the URL for the page to read.
     */
    @JvmStatic
    fun createTempUrl(file: File, queries: Array<Pair<String, String>>): String {
        val id = UUID.randomUUID().toString()
        tempUrls[id] = file to queries.toMap()
        return TEMP_URL_PREFIX + id + "?" + queries.joinToString("&") {
            "${it.first}=${android.net.Uri.encode(it.second)}"
        }
    }

    private fun getTempUrlResource(url: String): WebResourceResponse? {
        val id = url.removePrefix(TEMP_URL_PREFIX).substringBefore('?')
        val (file, queries) = tempUrls[id] ?: return null
        if (!file.isFile) return null
        val start = (queries["position"] ?: queries["skip"])?.toLongOrNull()?.coerceAtMost(file.length()) ?: 0L
        val length = queries["length"]?.toLongOrNull() ?: (file.length() - start)
        val bytes = ByteArray(length.coerceIn(0L, file.length() - start).toInt())
        RandomAccessFile(file, "r").use {
            it.seek(start)
            it.readFully(bytes)
        }
        return WebResourceResponse("application/octet-stream", null, ByteArrayInputStream(bytes)).apply {
            responseHeaders = mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store, no-cache")
        }
    }

    /** The charset of a file API's encoding name (utf8, utf16le, ucs2, latin1, ascii ...); null when none. */
    @JvmStatic
    fun getCharset(encoding: String): Charset? = when (encoding.lowercase()) {
        "utf8", "utf-8" -> Charsets.UTF_8
        "utf16le", "utf-16le", "ucs2", "ucs-2" -> Charsets.UTF_16LE
        "latin1", "binary" -> Charsets.ISO_8859_1
        "ascii" -> Charsets.US_ASCII
        else -> try {
            Charset.forName(encoding)
        } catch (e: Exception) {
            null
        }
    }
}
