package com.syvonix.lib.applet.modules.media

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.modules.ext.getMimeTypeForExtension
import java.io.File

/**
 * A file the user picked in another app (a content:// or file:// URI): its type and display name.
 */
class MediaFile(private val uri: Uri) {

    fun getUri(): Uri = uri

    fun getMimeType(context: Context): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) context.contentResolver.getType(uri)
        else getMimeTypeForExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))

    fun getName(context: Context): String? {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    companion object {
        /** The picked URIs of a result: its clip data's, else its data. */
        fun fromIntent(data: Intent?): List<MediaFile>? {
            data ?: return null
            val clip = data.clipData
            if (clip != null && clip.itemCount > 0) {
                return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri?.let(::MediaFile) }
            }
            return data.data?.let { listOf(MediaFile(it)) }
        }

        /** The URIs a result hands in its extras (EXTRA_STREAM, one or a list). */
        fun fromBundle(extras: Bundle?): List<MediaFile>? {
            extras ?: return null
            @Suppress("DEPRECATION")
            return when (val stream = extras.get(Intent.EXTRA_STREAM)) {
                is Uri -> listOf(MediaFile(stream))
                is List<*> -> stream.filterIsInstance<Uri>().map(::MediaFile)
                else -> null
            }
        }

        /** The files that can be read: each URI once, a file:// URI only when its file is there. */
        fun resolve(context: Context, files: List<MediaFile>?): List<MediaFile> =
            files.orEmpty().distinctBy { it.uri }.filter {
                when (it.uri.scheme) {
                    ContentResolver.SCHEME_FILE -> it.uri.path?.let { path -> File(path).isFile } == true
                    ContentResolver.SCHEME_CONTENT -> true
                    else -> false
                }
            }
    }
}
