package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

/**
 * The applet SDK's folders under the app's files dir:
 *
 *     finapplet/<storeName>/apps/<appId>/                      an applet's own files (usr, temp, store)
 *     finapplet/<storeName>/js/environment-<version>/framework/ a framework (base library) version
 *     finapplet/<storeName>/js/framework-<version>[-<sequence>].zip its downloaded package
 *     finapplet/<storeName>/js/environment-<version>/apps/<appId>/  the applet under its framework version
 *                                                         (source/ holds its unpacked package)
 *     finapplet/store/                                          the SDK's stores (see cache.FileStore)
 *     finapplet/tbs/                                            the downloaded X5 core and its download info
 *
 * A framework folder counts as installed once its marker file is written after unpacking.
 */
object StorageUtil {
    private const val ROOT_DIR_NAME = "finapplet"
    private const val MARKER_FILE_NAME = ".installed"

    @JvmStatic
    fun getRootDirName(): String = ROOT_DIR_NAME

    @JvmStatic
    fun getDirName(): String = ROOT_DIR_NAME

    @JvmStatic
    fun getRootPath(context: Context): String = File(context.filesDir, ROOT_DIR_NAME).absolutePath

    @JvmStatic
    fun getMarkerFileName(): String = MARKER_FILE_NAME

    /** The applet's folder that no framework version changes. */
    @JvmStatic
    fun getFinAppletRootDir(context: Context, storeName: String, appId: String): File =
        File(getRootPath(context), "$storeName/apps/$appId")

    /** Where applets kept their files when they lived under a framework version. */
    @JvmStatic
    fun getFinAppletCompatDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getFrameworkDir(context, storeName), "environment-$frameworkVersion/apps/$appId")

    /** The applet's folder under the framework version it runs on (packages and unpacked source). */
    @JvmStatic
    fun getMiniAppDirectory(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        getFinAppletCompatDir(context, storeName, frameworkVersion, appId)

    /** Where the applet's package is unpacked. */
    @JvmStatic
    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDirectory(context, storeName, frameworkVersion, appId), "source")

    /** The folder of all framework versions of a store. */
    @JvmStatic
    fun getFrameworkDir(context: Context, storeName: String): File = File(getRootPath(context), "$storeName/js")

    @JvmStatic
    fun getFrameworkDir(context: Context, storeName: String, frameworkVersion: String): File =
        File(getFrameworkDir(context, storeName), "environment-$frameworkVersion/framework")

    /** A framework version's package as downloaded ("framework-<version>.zip"). */
    @JvmStatic
    fun getFrameworkArchiveFile(context: Context, storeName: String, frameworkVersion: String): File =
        File(getFrameworkDir(context, storeName), "framework-$frameworkVersion.zip")

    /** A framework package of one build (sequence) of a version ("framework-<version>-<sequence>.zip"). */
    @JvmStatic
    fun getArchiveFile(context: Context, storeName: String, frameworkVersion: String?, sequence: Int): File =
        File(getArchiveFilePath(context, storeName, frameworkVersion, sequence))

    @JvmStatic
    fun getArchiveFilePath(context: Context, storeName: String, frameworkVersion: String?, sequence: Int): String =
        File(getFrameworkDir(context, storeName), "framework-$frameworkVersion-$sequence.zip").absolutePath

    /** The framework's service page, written when the service starts. */
    @JvmStatic
    fun getServiceHtmlFile(context: Context, storeName: String, frameworkVersion: String): File =
        File(getFrameworkDir(context, storeName, frameworkVersion), "service.html")

    @JvmStatic
    fun getFrameworkInfoPath(context: Context, storeName: String): String =
        File(getFrameworkDir(context, storeName), "frameworkInfo.json").absolutePath

    @JvmStatic
    fun getFrameworkInfoFile(context: Context, storeName: String): File = File(getFrameworkInfoPath(context, storeName))

    /** True once the framework version was unpacked whole (its marker file is there). */
    @JvmStatic
    fun isFrameworkExist(context: Context, storeName: String, frameworkVersion: String): Boolean =
        File(getFrameworkDir(context, storeName, frameworkVersion), MARKER_FILE_NAME).exists()

    @JvmStatic
    fun isFrameworkCacheValid(context: Context, storeName: String, frameworkVersion: String): Boolean =
        isFrameworkExist(context, storeName, frameworkVersion)

    @JvmStatic
    fun getTbsDir(context: Context): File = File(getRootPath(context), "tbs").apply { mkdirs() }

    @JvmStatic
    fun getTbsDownloadInfoFile(context: Context): File = File(getTbsDir(context), "tbsDownloadInfo.json")
}
