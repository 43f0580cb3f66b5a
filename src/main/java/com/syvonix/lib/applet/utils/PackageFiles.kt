package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.framework.FrameworkStore
import com.syvonix.lib.applet.internal.packages.PackageManager2
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getMimeTypeForExtension
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile

/**
 * Reads an applet's or a framework's files where they are not simply unpacked on disk: from the
 * package files AppletCache holds instead of a source folder, from the framework's stream package,
 * and through AppletCache's decryption for an encrypted applet.
 *
 * A stream package (".ftpkg"), as the crypto core inflated it while it downloaded, is a zip
 * archive of the package's files (the same files as the zip package).
 */
object PackageFiles {

    private const val TAG = "PackageFiles"

    /** True when the applet's framework version is served as a stream package (its info has a stream URL). */
    fun isStreamLoadEnabled(finAppInfo: FinAppInfo, context: Context): Boolean {
        val frameworkInfo = finAppInfo.frameworkInfo
            ?: FrameworkStore.loadFrameworkInfo(context, finAppInfo.finStoreConfig.storeName)
                ?.takeIf { it.version == finAppInfo.frameworkVersion }
        return !frameworkInfo?.ftpkgUrl.isNullOrBlank()
    }

    /** True when the framework's stream package holds the file (a path inside the framework, "/script/a.js"). */
    fun hasFile(finAppInfo: FinAppInfo, context: Context, path: String): Boolean {
        if (!isStreamLoadEnabled(finAppInfo, context)) {
            return false
        }
        val streamFile = StorageUtil.getStreamArchiveFile(
            context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion
        )
        return readEntry(streamFile, path) != null
    }

    /** A framework file (a path inside the framework, "script/a.html") from its stream package; null when it isn't served so or lacks it. */
    fun readFrameworkFile(context: Context, finAppInfo: FinAppInfo, path: String): ByteArray? {
        if (!isStreamLoadEnabled(finAppInfo, context)) {
            return null
        }
        return readEntry(StorageUtil.getStreamArchiveFile(context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion), path)
    }

    /**
     * Serves a request for a framework file (a path under the framework folder) from the
     * framework's stream package; null when the package doesn't hold it.
     */
    fun loadStreamResponse(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        val path = relativePath(url, appConfig.getFrameworkDir(context).absolutePath) ?: return null
        val bytes = readEntry(appConfig.getStreamLoadFrameworkFile(context), path) ?: return null
        return response(path, bytes)
    }

    /** Serves a request for a file under the applet's source folder as readBytes reads it. */
    fun readResponse(host: Host, url: String, appConfig: AppConfig): WebResourceResponse? {
        val sourcePath = appConfig.getMiniAppSourcePath(host.activity)
        val path = relativePath(url, sourcePath) ?: return null
        val bytes = readBytes(host, path, sourcePath) ?: return null
        return response(path, bytes)
    }

    /**
     * A file of the applet (a path inside its source folder dir): the file on disk, else the entry
     * of a package file that AppletCache holds for the applet; decrypted when the applet is
     * encrypted. Null when neither has it.
     */
    fun readBytes(host: Host, path: String, dir: String): ByteArray? {
        val file = File(dir, path.removePrefix("/"))
        val bytes = if (file.isFile) {
            AppletCache.readBytes(file.absolutePath)
        } else if (AppletCache.contains(host.finAppInfo.appId)) {
            heldPackageFiles(host).firstNotNullOfOrNull { readEntry(it, path) }
        } else {
            null
        } ?: return null
        return if (AppletCache.isEncrypted(host.finAppInfo.appId)) {
            AppletCache.decrypt(bytes, PackageManager2.getEncryptKey())
        } else {
            bytes
        }
    }

    /**
     * Writes a file of the applet's held package files (the first that has it) to the same path
     * in its source folder. False when none holds it or it can't be written.
     */
    fun copyFile(host: Host, path: String): Boolean {
        val bytes = heldPackageFiles(host).firstNotNullOfOrNull { readEntry(it, path) } ?: return false
        return try {
            host.appConfig.getMiniAppSourcePendingFile(host.activity, path).apply {
                parentFile?.mkdirs()
                writeBytes(bytes)
            }
            true
        } catch (e: Exception) {
            FLog.e(TAG, "copyFile $path failed", e)
            false
        }
    }

    /**
     * A file of the applet's package (a package path, "pages/a.js" or "/pages"): in its source folder,
     * copied there first from a held package file that has it.
     */
    fun getSourceFile(host: Host, path: String): File {
        val file = host.appConfig.getMiniAppSourcePendingFile(host.activity, path)
        if (path.isNotEmpty() && !file.exists() && AppletCache.contains(host.finAppInfo.appId)) {
            copyFile(host, path.removePrefix("/"))
        }
        return file
    }

    /** The package path a file API's path names; null for a finfile:// path (the applet's own folders). */
    fun getPackageFilePath(context: Context, path: String, appConfig: AppConfig): String? =
        if (path.startsWith("finfile://")) null else path.trim().removePrefix("/").removeSuffix("/")

    /** Where the package file is on disk; null when it isn't there. */
    fun getLocalFilePath(host: Host, packageFilePath: String): String? =
        getSourceFile(host, packageFilePath).takeIf { it.exists() }?.absolutePath

    /**
     * A package entry as JSON: a folder {"files": {name: entry ...}}, a file {"size": bytes};
     * "{}" when the package has no such entry.
     */
    fun getFilesJson(host: Host, path: String): String {
        fun entry(file: File): JSONObject = if (file.isDirectory) {
            val files = JSONObject()
            file.listFiles()?.sortedBy { it.name }?.forEach { files.put(it.name, entry(it)) }
            JSONObject().put("files", files)
        } else {
            JSONObject().put("size", file.length())
        }
        val packagePath = getPackageFilePath(host.activity, path, host.appConfig) ?: return "{}"
        val file = getSourceFile(host, packagePath)
        return if (file.exists()) entry(file).toString() else "{}"
    }

    /** The applet's package file, then its sub-packages' files, as far as they are there. */
    private fun heldPackageFiles(host: Host): List<File> {
        val info = host.finAppInfo
        val storeName = info.finStoreConfig.storeName
        val files = mutableListOf(
            StorageUtil.getAppletFile(host.activity, storeName, info.frameworkVersion, info.appId)
        )
        info.packages?.forEach { pack ->
            if (pack != null && !pack.name.isNullOrEmpty()) {
                files.add(
                    StorageUtil.getSubpackageFile(host.activity, storeName, info.frameworkVersion, info.appId, pack.name)
                )
            }
        }
        return files.filter { it.isFile && it.length() > 0 }
    }

    /** The path below the folder that a request (a path or a file:// URL, with or without a query) names. */
    private fun relativePath(url: String, dirPath: String): String? {
        val path = url.removePrefix("file://").substringBefore('?').substringBefore('#')
        if (!path.startsWith(dirPath)) {
            return null
        }
        return path.removePrefix(dirPath).trimStart('/').ifEmpty { null }
    }

    /** An entry of a zip package file; null when the file or the entry isn't there. */
    private fun readEntry(packageFile: File, path: String): ByteArray? {
        if (!packageFile.isFile) {
            return null
        }
        return try {
            ZipFile(packageFile).use { zip ->
                val entry = zip.getEntry(path.removePrefix("/")) ?: return null
                zip.getInputStream(entry).use { it.readBytes() }
            }
        } catch (e: Exception) {
            FLog.e(TAG, "read $path from ${packageFile.name} failed", e)
            null
        }
    }

    private fun response(path: String, bytes: ByteArray): WebResourceResponse =
        WebResourceResponse(
            getMimeTypeForExtension(path.substringAfterLast('.', "")),
            "UTF-8",
            ByteArrayInputStream(bytes)
        )
}
