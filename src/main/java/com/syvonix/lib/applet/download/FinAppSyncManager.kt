/*
 * Brings an applet's unpacked files on disk in line with the info its host carries, then reports
 * the outcome to a callback. syncApp reads the host's FinAppInfo and branches on whether the
 * package manager reports subpackages. needsUpdate compares that info against the
 * FinAppUnzippedInfo saved by the last sync. Except for bundled subpackaged applets, a match ends
 * the call with success and leaves disk untouched. In the single-package path, the AppletCache
 * stream-load flag may be set just before it is read to choose between keeping stream-loaded files
 * and unzipping the whole package.
 */
package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FinAppStreamLoadUnzippedInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * Holds no state; each syncApp call works only from the Host it is given.
 */
class FinAppSyncManager {

    /**
     * Error codes are 13017 for subpackage mode with no package list and 13015 when there is no
     * package path. A stream-loaded applet without its stream-load dir gets 10010, and a failed
     * unzip gets 13004.
     */
    fun syncApp(host: Host, callback: FinSimpleCallback<Any?>) {
        val activity = host.activity

        @Suppress("NAME_SHADOWING")
        fun notify(success: Boolean, errorCode: Int? = null, errorMsg: String? = null) {
            activity.runOnUiThread {
                if (activity.isFinishingOrDestroyed()) return@runOnUiThread

                when {
                    success -> callback.onSuccess(null)
                    errorCode != null && errorMsg != null -> callback.onError(errorCode, errorMsg)
                    else -> callback.onError(-1, "")
                }
            }
        }

        runAsync {

            val finAppInfo = host.finAppInfo
            // Null identity fields become empty strings, so needsUpdate and saveUnzippedInfo only
            // see non-null values; an app with no md5 is recorded with "".
            val appId = finAppInfo.appId ?: ""
            val appType = finAppInfo.appType ?: ""
            val appVersion = finAppInfo.appVersion ?: ""
            val appMd5 = finAppInfo.md5 ?: ""
            val appFtpkgSha256 = finAppInfo.ftpkgSha256 ?: ""
            // A var because the bundled-assets path below replaces it with the copied zip, or
            // clears it when the copy fails.
            var appPath = finAppInfo.appPath
            val finAppStoreName = finAppInfo.finStoreConfig.storeName
            val isLocalAssetsApplet = finAppInfo.isLocalAssetsApplet
            val frameworkVersion = finAppInfo.frameworkVersion
            val packages = finAppInfo.packages
            val packageManager = host.finContext.packageManager
            // Root of this applet's unpacked files for this store and framework version; every
            // prune, delete and unzip below targets it.
            val miniAppSourceDir = StorageUtil.getMiniAppSourceDir(
                activity, finAppStoreName, frameworkVersion, appId
            ).absolutePath

            if (packageManager.hasPackages) {
                // 存在分包
                if (packages.isNullOrEmpty()) {
                    // Subpackage mode cannot go on without a package list.
                    notify(
                        false,
                        13017,
                        activity.getString(R.string.fin_applet_package_json_null).orDefault()
                    )
                    return@runAsync
                }

                var hasRemoteMainPackage = false
                // Collects the files that survive the prune of miniAppSourceDir: each package's
                // cached download when present, its stream-load destination and its unpacked
                // location. The last two are added whether or not they exist.
                val keepFiles = ArrayList<File>()

                for (pkg in packages) {
                    val packageFile = packageManager.getPackageCacheFile(pkg.name)

                    if (packageFile.exists()) {
                        // Set by any package whose cached file exists, not only the first.
                        hasRemoteMainPackage = true
                        keepFiles.add(packageFile)
                    }

                    val zipFileBackUp = StorageUtil.getStreamLoadSubpackageDestFile(
                        activity, finAppStoreName, frameworkVersion, appId, pkg.name
                    )
                    keepFiles.add(zipFileBackUp)

                    val unzipFileBackUp = packageManager.getPackageFile(pkg)
                    keepFiles.add(unzipFileBackUp)
                }

                // packages[0] exists because the empty case returned above. The applet counts as
                // stream-loaded only when that package has a download URL and at least one cached
                // package file was found.
                if (packages[0].ftpkgUrl.isNotEmpty() && hasRemoteMainPackage) {
                    AppletCache.setStreamLoadApplet(appId, true)
                }

                if (isLocalAssetsApplet) {
                    // Bundled subpackaged applets skip the version check. Only the success flag is
                    // forwarded, so a failure reaches the caller as onError(-1, "").
                    packageManager.getLocalAssetsPackages(packages) { success, _, _ ->
                        notify(success)
                    }
                } else {
                    // Passes isSubpackagesLoad = true, so info saved by a single-package sync
                    // always counts as stale here, and the reverse holds in the other branch.
                    if (needsUpdate(
                            activity,
                            appId,
                            appType,
                            appVersion,
                            appMd5,
                            appFtpkgSha256,
                            finAppStoreName,
                            frameworkVersion,
                            true
                        )
                    ) {
                        // Deletes everything under miniAppSourceDir outside keepFiles before
                        // recording the new info; this branch does no unzipping.
                        FileUtils2.keepOnly(miniAppSourceDir, keepFiles)
                        saveUnzippedInfo(
                            activity,
                            appId,
                            appType,
                            appVersion,
                            appMd5,
                            appFtpkgSha256,
                            finAppStoreName,
                            frameworkVersion,
                            true
                        )
                        notify(true)
                    } else {
                        notify(true)
                    }
                }
            } else {
                // 不存在分包
                if (finAppInfo.isOfflineWeb && finAppInfo.ftpkgUrl.isNotEmpty()) {
                    // Flags an offline web applet with a package URL as stream-loaded, which the
                    // check further down then reads.
                    AppletCache.setStreamLoadApplet(appId, true)
                }

                // 通过info判断是否有更新
                if (!needsUpdate(
                        activity,
                        appId,
                        appType,
                        appVersion,
                        appMd5,
                        appFtpkgSha256,
                        finAppStoreName,
                        frameworkVersion,
                        false
                    )
                ) {
                    notify(true)
                    return@runAsync
                }

                if (isLocalAssetsApplet) {
                    try {
                        // A bundled applet is read from assets as "<appId>.zip" and copied into
                        // the cache dir, and that copy becomes appPath. An IOException clears
                        // appPath, which fails below with 13015.
                        val finAppId = "$appId.zip"
                        val inputStream = activity.assets.open(finAppId)
                        val unzipPath = File(activity.cacheDir, finAppId).absolutePath
                        appPath = unzipPath
                        FileUtils2.writeStreamToFile(inputStream, unzipPath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        appPath = null
                    }
                }

                // Covers both a path missing from the host and a failed asset copy.
                if (appPath.isNullOrBlank()) {
                    notify(
                        false,
                        13015,
                        activity.getString(R.string.fin_applet_path_null).orDefault()
                    )
                    return@runAsync
                }

                val streamLoadDir = packageManager.getStreamLoadDir()

                // A stream-loaded applet needs its stream-load dir to exist. It keeps only that
                // dir and the StorageUtil stream-load dir, then records the new info without
                // unzipping.
                if (AppletCache.isStreamLoadApplet(appId)) {
                    if (!streamLoadDir.exists()) {
                        notify(
                            false,
                            10010,
                            activity.getString(R.string.fat_file_not_exist)
                        )
                        return@runAsync
                    }
                    val keepFiles = ArrayList<File>()
                    keepFiles.add(streamLoadDir)
                    val zipFileBackUp = StorageUtil.getStreamLoadDir(
                        activity, finAppStoreName, frameworkVersion, appId
                    )
                    keepFiles.add(zipFileBackUp)

                    FileUtils2.keepOnly(miniAppSourceDir, keepFiles)
                    saveUnzippedInfo(
                        activity,
                        appId,
                        appType,
                        appVersion,
                        appMd5,
                        appFtpkgSha256,
                        finAppStoreName,
                        frameworkVersion,
                        false
                    )
                    notify(true)
                } else {
                    // The full-package path clears the old unpacked tree and any stream-load dir,
                    // so the unzip starts from empty.
                    FileUtils2.deleteFile(miniAppSourceDir)

                    if (streamLoadDir.exists()) {
                        FileUtils2.deleteFile(streamLoadDir.absolutePath)
                    }

                    // Called directly, not through notify, so progress is neither posted to the UI
                    // thread nor dropped for a finishing activity.
                    callback.onProgress(103, null)
                    // Fixed copy of appPath, non-blank at this point, which onSuccess reads again
                    // to report the zip size.
                    val filePath = appPath
                    // The third argument is a hash of the text "miniprogram" followed by appId, so
                    // it differs for each applet.
                    ZipUtils.unzip(
                        filePath,
                        miniAppSourceDir,
                        HashUtils.hash("miniprogram$appId"),
                        callback = object : UnzipCallback {
                            override fun onFailure(msg: String?) {
                                FLog.d("FinAppSyncManager", "onFailure : $msg")
                                // Saved info stays as it was, so the next sync still sees a
                                // mismatch and tries again.
                                notify(
                                    false,
                                    13004,
                                    activity.getString(R.string.fin_applet_unzip_failed)
                                )
                            }

                            override fun onSuccess() {
                                FLog.d("FinAppSyncManager", "onSuccess")
                                // Reports 104 with the zip file's size in bytes, as text.
                                callback.onProgress(
                                    104,
                                    File(filePath).length().toString()
                                )
                                notify(true)
                                // Info is recorded only after a successful unzip.
                                saveUnzippedInfo(
                                    activity,
                                    appId,
                                    appType,
                                    appVersion,
                                    appMd5,
                                    appFtpkgSha256,
                                    finAppStoreName,
                                    frameworkVersion,
                                    false
                                )
                            }

                        })
                }
            }
        }

    }

    /**
     * 判断小程序是否需要更新解压内容
     * 判断内容包含
     * 1. appVersion 版本
     * 2. appType 类型
     * 3. 保存的 ftpkgSha256 与即将下载的文件是否一致
     */
    private fun needsUpdate(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        appMd5: String,
        appFtpkgSha256: String,
        finAppStoreName: String,
        frameworkVersion: String,
        isSubpackagesLoad: Boolean
    ): Boolean {

        // No saved info means nothing was unpacked under this store, framework version and appId,
        // so an update is needed.
        val unzippedInfo =
            StorageUtil.getUnzippedInfo(context, finAppStoreName, frameworkVersion, appId) ?: return true
        val infoFtpkgSha256 = unzippedInfo.appFtpkgSha256
        // Two missing hashes count as unequal, leaving the md5 to decide. Example: saved md5 "a"
        // with sha "x" against incoming md5 "b" with sha "x" needs no update from this term, but
        // the same md5 change with both hashes empty does.
        val ftpkgSha256EQ =
            if (infoFtpkgSha256.isNullOrEmpty() && appFtpkgSha256.isEmpty())
                false
            else
                infoFtpkgSha256 == appFtpkgSha256

        // An update is needed if the version or type changed, if the md5 changed while the hashes
        // do not match, or if the load mode switched between subpackage and single package.
        return unzippedInfo.appVersion != appVersion ||
                unzippedInfo.appType != appType ||
                (
                        unzippedInfo.appMd5 != appMd5 && !ftpkgSha256EQ
                        ) ||
                unzippedInfo.isSubpackagesLoad != isSubpackagesLoad

    }

    /**
     * Lives in the companion, so the info can be written without a FinAppSyncManager instance.
     */
    companion object {
        /**
         * Writes the record that needsUpdate later reads, under the same store, framework version
         * and appId key.
         */
        fun saveUnzippedInfo(
            context: Context,
            appId: String,
            appType: String,
            appVersion: String,
            appMd5: String,
            appFtpkgSha256: String,
            finAppStoreName: String,
            frameworkVersion: String,
            isSubpackagesLoad: Boolean
        ) {
            StorageUtil.saveUnzippedInfo(
                context, finAppStoreName, frameworkVersion, appId, FinAppUnzippedInfo(
                    appId,
                    appType,
                    appVersion,
                    appMd5,
                    appFtpkgSha256,
                    isSubpackagesLoad
                )
            )
        }

        /**
         * Keys the record by store, appId and package name, with no framework version, unlike
         * saveUnzippedInfo. The last field is always true.
         */
        fun saveStreamLoadInfo(
            context: Context,
            appId: String,
            appType: String,
            appVersion: String,
            packageName: String,
            packageMd5: String,
            packageFtpkgSha256: String,
            finAppStoreName: String
        ) {
            StorageUtil.saveStreamLoadInfo(
                context, finAppStoreName, appId, packageName, FinAppStreamLoadUnzippedInfo(
                    appId,
                    packageName,
                    appType,
                    appVersion,
                    packageMd5,
                    packageFtpkgSha256,
                    true
                )
            )
        }
    }
}
