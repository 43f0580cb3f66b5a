package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * File helpers of the SDK: copying, deleting, names, sizes, mime types and file urls.
 */
object FileUtils2 {

    private val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif")

    /**
     * Deletes the file or folder with all it holds; true when nothing is left.
     */
    @JvmStatic
    fun deleteFile(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        val file = File(path)
        return !file.exists() || file.deleteRecursively()
    }

    /**
     * Deletes everything in the folder but the files (and the folders on their way) in [keepFiles].
     */
    @JvmStatic
    fun keepOnly(dirPath: String, keepFiles: List<File>) {
        val kept = keepFiles.map { it.absoluteFile }
        fun prune(dir: File) {
            dir.listFiles()?.forEach { child ->
                val file = child.absoluteFile
                when {
                    kept.contains(file) -> Unit
                    kept.any { it.path.startsWith(file.path + File.separator) } -> prune(file)
                    else -> file.deleteRecursively()
                }
            }
        }
        prune(File(dirPath))
    }

    @JvmStatic
    fun copyFile(srcPath: String, dstPath: String): Boolean {
        val src = File(srcPath)
        return src.isFile && copyStreamToFile(src.inputStream(), dstPath)
    }

    /**
     * Copies the stream (closed afterwards) to the file; false when there is no stream or it fails.
     */
    @JvmStatic
    fun copyStreamToFile(input: InputStream?, dstPath: String): Boolean {
        if (input == null) {
            return false
        }
        return try {
            writeStreamToFile(input, dstPath)
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Copies the stream into [dirPath] under [fileName] and gives the new file's path.
     */
    @JvmStatic
    fun copyToDir(input: InputStream?, dirPath: String, fileName: String, mimeType: String?): String {
        val target = File(dirPath, fileName)
        if (!copyStreamToFile(input, target.absolutePath)) {
            target.delete()
            return ""
        }
        return target.absolutePath
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeStreamToFile(input: InputStream, dstPath: String) {
        val target = File(dstPath)
        target.parentFile?.mkdirs()
        input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
    }

    @JvmStatic
    fun readFileContent(file: File): String? = if (file.isFile) file.readText() else null

    @JvmStatic
    fun getFileSize(path: String?): Long = if (path.isNullOrEmpty()) 0L else File(path).length()

    /**
     * The extension with its dot, such as ".png"; "" when the name has none.
     */
    @JvmStatic
    fun getExtension(path: String?): String {
        val name = path?.substringAfterLast('/')?.substringBefore('?') ?: return ""
        val dot = name.lastIndexOf('.')
        return if (dot <= 0) "" else name.substring(dot)
    }

    @JvmStatic
    fun getNameWithoutExtension(file: File): String = file.nameWithoutExtension

    @JvmStatic
    fun isImage(url: String?): Boolean = getExtension(url).lowercase() in IMAGE_EXTENSIONS

    @JvmStatic
    fun getMimeType(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            return context.contentResolver.getType(uri)
        }
        val extension = getExtension(uri.path).removePrefix(".").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * The file path behind a file or media content uri; null when it can't be found.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A content uri for the file that other apps may read, through the SDK's FileProvider.
     */
    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".applet.fileprovider", file)

    @JvmStatic
    fun pathOf(file: File?): String = toUrl(file?.absolutePath)

    /**
     * The file url of a local path, as a WebView's base url takes it.
     */
    @JvmStatic
    fun toUrl(path: String?): String = "file://" + path.orEmpty()
}
