package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.modules.log.FLog
import java.io.InputStream

/**
 * Opens a picked file's content (a content:// or file:// URI) for reading.
 */
object ContentUriUtil {

    /** The opened content and the type it was opened as. */
    class ReadResult(val source: InputStream, val mimeType: String?)

    /** Null when the URI can't be opened. */
    fun read(context: Context, uri: Uri, mimeType: String?): ReadResult? = try {
        context.contentResolver.openInputStream(uri)?.let { ReadResult(it, mimeType) }
    } catch (e: Exception) {
        FLog.e("ContentUriUtil", "read $uri", e)
        null
    }
}
