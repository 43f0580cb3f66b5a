package com.syvonix.lib.applet.modules.ext

import android.webkit.MimeTypeMap
import java.io.File

/**
 * The MIME type of a file extension ("pdf", ".PDF"), or null when none is known.
 */
fun getMimeTypeForExtension(extension: String?): String? {
    val name = extension?.trim()?.trimStart('.')?.lowercase()
    if (name.isNullOrEmpty()) {
        return null
    }
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name)
}

/**
 * The MIME type of a file by its extension; any type when it is unknown.
 */
fun getMimeType(file: File): String = getMimeTypeForExtension(file.extension) ?: "*/*"
