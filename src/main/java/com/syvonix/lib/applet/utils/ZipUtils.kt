package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry

/**
 * Unpacks the SDK's archives (applets and frameworks, which may have a password).
 */
object ZipUtils {

    /**
     * Unpacks [zipPath] into [destDir]. Entries named in [excludeFiles] are left out; an entry named
     * as a key of [extraFiles] is written under the value's name in its folder. True on success.
     */
    @JvmStatic
    fun unzip(zipPath: String, destDir: String, password: String?, extraFiles: Map<String, String>?, excludeFiles: List<String>?): Boolean =
        doUnzip(zipPath, destDir, password, extraFiles, excludeFiles) == null

    /**
     * The same unpacking, with the result told to [callback].
     */
    @JvmStatic
    fun unzip(
        zipPath: String,
        destDir: String,
        password: String?,
        extraFiles: Map<String, String>? = null,
        excludeFiles: List<String>? = null,
        callback: UnzipCallback?
    ) {
        val error = doUnzip(zipPath, destDir, password, extraFiles, excludeFiles)
        if (error == null) {
            callback?.onSuccess()
        } else {
            callback?.onFailure(error)
        }
    }

    /**
     * The file an entry unpacks to under [targetDir]; throws for an entry that would leave it.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getEntryFile(targetDir: File, entry: ZipEntry): File {
        val file = File(targetDir, entry.name)
        val dirPath = targetDir.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(dirPath)) {
            throw IOException("zip entry outside the target folder: " + entry.name)
        }
        return file
    }

    private fun doUnzip(zipPath: String, destDir: String, password: String?, extraFiles: Map<String, String>?, excludeFiles: List<String>?): String? {
        return try {
            val zip = if (password.isNullOrEmpty()) ZipFile(zipPath) else ZipFile(zipPath, password.toCharArray())
            File(destDir).mkdirs()
            for (header in zip.fileHeaders) {
                val name = header.fileName
                val baseName = name.trimEnd('/').substringAfterLast('/')
                if (excludeFiles != null && (name in excludeFiles || baseName in excludeFiles)) {
                    continue
                }
                val newName = extraFiles?.get(name) ?: extraFiles?.get(baseName)
                if (newName == null || header.isDirectory) {
                    zip.extractFile(header, destDir)
                } else {
                    zip.extractFile(header, destDir, name.substring(0, name.length - baseName.length) + newName)
                }
            }
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }
}
