package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import okhttp3.Response

/**
 * The extension (with its dot, e.g. ".png") of the file a download response carries: from the
 * Content-Disposition file name, else the URL's last path segment, else the content type; empty
 * when none tells.
 */
fun Response.resolveFileName(): String {
    val disposition = header("Content-Disposition").orEmpty()
    val named = Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
        .find(disposition)?.groupValues?.get(1)
    val fromName = (named ?: request().url().pathSegments().lastOrNull()).orEmpty()
        .substringAfterLast('/').let { if (it.contains('.')) it.substringAfterLast('.') else "" }
    val extension = fromName.ifEmpty {
        body()?.contentType()?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType("${it.type()}/${it.subtype()}") }.orEmpty()
    }
    return if (extension.isEmpty()) "" else ".$extension"
}
