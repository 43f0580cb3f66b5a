package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.sdk.model.FinMediaType
import java.io.File
import java.io.IOException

/** Copies a file into the device's shared media (the photo album for images). */
object MediaSaver {

    /**
     * The file saved as name in dirType/subDir ("DCIM"/"Camera"): through MediaStore from Android
     * 10, else as a file there made known to MediaStore. The saved item's URI, or null when it
     * could not be saved.
     */
    @JvmStatic
    fun save(file: File, context: Context, type: FinMediaType, name: String, dirType: String, subDir: String): Uri? {
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        val collection = when (type) {
            FinMediaType.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            FinMediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        val resolver = context.contentResolver
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "$dirType/$subDir")
                val uri = resolver.insert(collection, values) ?: return null
                val out = resolver.openOutputStream(uri) ?: return null
                out.use { file.inputStream().use { input -> input.copyTo(it) } }
                uri
            } else {
                val dest = File(File(Environment.getExternalStoragePublicDirectory(dirType), subDir), name)
                file.copyTo(dest, true)
                @Suppress("DEPRECATION")
                values.put(MediaStore.MediaColumns.DATA, dest.absolutePath)
                resolver.insert(collection, values)
            }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }
}
