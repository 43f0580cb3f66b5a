package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.model.FinAppStreamLoadUnzippedInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.rest.model.Package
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
 *     finapplet/<storeName>/archives/<appId>/<appletType>/<version>/<md5>/<appId>.zip  a downloaded applet package
 *
 * A stream package (".ftpkg") is a zlib stream the SDK core inflates while it downloads: it is written
 * under the applet's streamload/ folder (the framework's next to its zip packages) and moved into place
 * once its SHA-256 is checked.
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
    fun getFrameworkDir(context: Context, storeName: String): File = File(getRootPath(context), "$storeName/js").apply { mkdirs() }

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

    /** Where the J2V8 library's download is kept (ends with a separator). */
    @JvmStatic
    fun getJ2V8Dir(context: Context): String = File(getRootPath(context), "j2v8").absolutePath + File.separator

    /** Where the downloaded J2V8 archive is unpacked. */
    @JvmStatic
    fun getJ2V8UnzipDir(context: Context): String = getJ2V8Dir(context) + "unzip"

    /** The unpacked J2V8 native library for an ABI, which J2V8Support looks for. */
    @JvmStatic
    fun getJ2V8SoPath(context: Context, cpuArch: String): String =
        File(getJ2V8UnzipDir(context), "$cpuArch${File.separator}libj2v8.so").absolutePath

    const val STREAMPACKAGE_FILE_SUFFIX = ".ftpkg"

    /** A package's script manifest in the source folder is its name followed by this ("links", "lazyCodes"). */
    const val MANIFEST_FILE_SUFFIX = "_subPackageConfig.json"

    /** The downloaded packages of an applet, one folder per environment (appletType). */
    @JvmStatic
    fun getAppletDirectory(context: Context, storeName: String, appId: String): File =
        File(getRootPath(context), "$storeName/archives/$appId")

    /** The folder of one package (md5) of one version of an applet in one environment. */
    @JvmStatic
    fun getArchivePath(
        context: Context, storeName: String, appId: String, appletType: String, version: String, md5: String
    ): String = File(getAppletDirectory(context, storeName, appId), "$appletType/$version/$md5").absolutePath

    @JvmStatic
    fun getStreamLoadDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDirectory(context, storeName, frameworkVersion, appId), "streamload")

    /** An applet's stream package while it downloads. */
    @JvmStatic
    fun getStreamLoadFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getStreamLoadDir(context, storeName, frameworkVersion, appId), "$appId$STREAMPACKAGE_FILE_SUFFIX")

    /** An applet's stream package once checked. */
    @JvmStatic
    fun getAppletFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDirectory(context, storeName, frameworkVersion, appId), "$appId$STREAMPACKAGE_FILE_SUFFIX")

    /** A subpackage's stream package while it downloads. */
    @JvmStatic
    fun getStreamLoadSubpackageFile(
        context: Context, storeName: String, frameworkVersion: String, appId: String, pack: Package
    ): File = File(getStreamLoadDir(context, storeName, frameworkVersion, appId), "${pack.filename}$STREAMPACKAGE_FILE_SUFFIX")

    /** A checked subpackage kept in the stream-load folder (a retried download lands here). */
    @JvmStatic
    fun getStreamLoadSubpackageDestFile(
        context: Context, storeName: String, frameworkVersion: String, appId: String, packName: String?
    ): File = File(getStreamLoadDir(context, storeName, frameworkVersion, appId), "$packName.sub$STREAMPACKAGE_FILE_SUFFIX")

    /** A checked subpackage. */
    @JvmStatic
    fun getSubpackageFile(
        context: Context, storeName: String, frameworkVersion: String, appId: String, packName: String?
    ): File = File(getMiniAppDirectory(context, storeName, frameworkVersion, appId), "$packName$STREAMPACKAGE_FILE_SUFFIX")

    /** Records which package (by md5 and SHA-256) a subpackage was unpacked from. */
    @JvmStatic
    fun saveStreamLoadInfo(
        context: Context, storeName: String, appId: String, packName: String, info: FinAppStreamLoadUnzippedInfo
    ) {
        File(getFinAppletRootDir(context, storeName, appId), "streamload/$packName.json").apply {
            parentFile?.mkdirs()
            writeText(gSon.toJson(info))
        }
    }

    /** A framework version's stream package once checked, and its path. */
    @JvmStatic
    fun getStreamArchiveFile(context: Context, storeName: String, frameworkVersion: String): File =
        File(getFrameworkDir(context, storeName), "framework-$frameworkVersion$STREAMPACKAGE_FILE_SUFFIX")

    @JvmStatic
    fun getStreamFrameworkPath(context: Context, storeName: String, frameworkVersion: String): String =
        getStreamArchiveFile(context, storeName, frameworkVersion).absolutePath

    /** A framework version's stream package while it downloads. */
    @JvmStatic
    fun getDownloadingFile(context: Context, storeName: String, frameworkVersion: String): File =
        File(getFrameworkDir(context, storeName), "framework-$frameworkVersion$STREAMPACKAGE_FILE_SUFFIX.downloading")

    /** A trace file of the applet's user (setTraceEnable), named by the time it was started. */
    @JvmStatic
    fun getTraceFilePath(context: Context, storeName: String, appId: String, userId: String?, name: String): String {
        val dir = File(getFinAppletRootDir(context, storeName, appId), "trace/${userId.orEmpty().ifEmpty { "default" }}")
        dir.mkdirs()
        return File(dir, "$name.trace").absolutePath
    }

    /** The folder that holds every store's applets (each store's apps/ and archives/ are under it). */
    @JvmStatic
    fun getAppletsRootDirectory(context: Context): String = getRootPath(context)

    /** The folder that holds every store's frameworks (each store's js/ is under it). */
    @JvmStatic
    fun getFrameworkRootDirectory(context: Context): String = getRootPath(context)

    /** The applet's own folder (usr, temp, store files), which no framework version changes. */
    @JvmStatic
    fun getAppletDirWithoutFramework(context: Context, storeName: String, appId: String): File =
        getFinAppletRootDir(context, storeName, appId)

    /** The downloaded packages of the applet, in every environment. */
    @JvmStatic
    fun getMiniAppArchive(context: Context, storeName: String, appId: String): File =
        getAppletDirectory(context, storeName, appId)

    private fun getUnzippedInfoFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDirectory(context, storeName, frameworkVersion, appId), "unzipped.json")

    /** Records which applet package was unpacked into the applet's folder. */
    @JvmStatic
    fun saveUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String, info: FinAppUnzippedInfo) {
        getUnzippedInfoFile(context, storeName, frameworkVersion, appId).apply {
            parentFile?.mkdirs()
            writeText(gSon.toJson(info))
        }
    }

    /** What saveUnzippedInfo recorded for the applet, or null when nothing was unpacked (or it can't be read). */
    @JvmStatic
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? {
        val file = getUnzippedInfoFile(context, storeName, frameworkVersion, appId)
        if (!file.isFile) {
            return null
        }
        return try {
            gSon.fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** Makes the applet's own folder, where its user, temp and store files go, as it opens. */
    @JvmStatic
    fun initStorage(context: Context, storeName: String, appId: String) {
        getFinAppletRootDir(context, storeName, appId).mkdirs()
    }

    /** The folder the applet's downloaded packages (its zip and its sub-packages' zips) are kept in. */
    @JvmStatic
    fun getMiniAppArchiveDir(context: Context, finAppInfo: FinAppInfo): File =
        File(
            getArchivePath(
                context, finAppInfo.finStoreConfig.storeName, finAppInfo.appId, finAppInfo.appType.orEmpty(),
                finAppInfo.appVersion.orEmpty(), finAppInfo.md5.orEmpty()
            )
        )

    /** The marker written into the source folder once a package is unpacked ("__APP__" or "independent" in it). */
    @JvmStatic
    fun getUnzippedInfoFileName(pack: Package): String =
        "finUnZippedPackInfo_${pack.name}" + if (pack.independent == true) "_independent" else ""

    /** The unpacked marker of a package of the applet, or null without a package name. */
    @JvmStatic
    fun getUnzippedInfoFile(context: Context, finAppInfo: FinAppInfo, pack: Package): File? {
        if (pack.name.isNullOrEmpty()) {
            return null
        }
        val sourceDir = getMiniAppSourceDir(
            context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId
        )
        return File(sourceDir, getUnzippedInfoFileName(pack))
    }

    /** True once the package was unpacked into the applet's source folder (its marker is there). */
    @JvmStatic
    fun isPackageUnzipped(context: Context, finAppInfo: FinAppInfo, pack: Package?): Boolean =
        pack != null && getUnzippedInfoFile(context, finAppInfo, pack)?.exists() == true

    /** What saveStreamLoadInfo recorded for a sub-package, or null when nothing was (or it can't be read). */
    @JvmStatic
    fun getStreamLoadUnzippedInfo(
        context: Context, storeName: String, frameworkVersion: String, packName: String, appId: String
    ): FinAppStreamLoadUnzippedInfo? {
        val file = File(getFinAppletRootDir(context, storeName, appId), "streamload/$packName.json")
        if (!file.isFile) {
            return null
        }
        return try {
            gSon.fromJson(file.readText(), FinAppStreamLoadUnzippedInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
