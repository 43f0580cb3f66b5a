/*
 * Downloads applet archives and subpackages, over OkHttp or through a configured local-interface
 * handler, and moves them into store-specific directories. Each entry point builds a Request with
 * common headers and an organId header and wraps it with the caller's callback in a FinRequest. It
 * then passes that FinRequest to FinRequestManager.requestWithoutDuplicate, whose block starts the
 * transfer. Plain zips are streamed to a ".downloading" temp file, renamed and checked by MD5.
 * Stream-load (ftpkg) bodies are fed to AppletCache's decompressor while a SHA-256 is computed.
 * Every outcome ends in onRequestWithoutDuplicateSuccess or in onRequestWithoutDuplicateFailure,
 * whose block re-runs the failed step.
 */
package com.syvonix.lib.applet.download

import android.app.Application
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.cache.FinAppletCache
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.handler.AppletHandlerLoader
import com.syvonix.lib.applet.handler.FetchInfoFactory
import com.syvonix.lib.applet.model.FinAppStreamLoadUnzippedInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.modules.ext.addHttpLoggingInterceptor
import com.syvonix.lib.applet.modules.ext.deleteFiles
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.listFilesRecursively
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logDownloadRequest
import com.syvonix.lib.applet.modules.log.logDownloadResponse
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.request.FinRequest
import com.syvonix.lib.applet.request.FinRequestManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * application is internal so DownloadCallback can read localized strings through it. The store
 * config supplies sdkKey, fingerprint, cryptType, storeName and apiServer for every request and
 * path built here.
 */
class FinAppDownloader(
    internal val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Built on first use and shared by all downloads of this instance. Connect, read and write
     * timeouts are each 100 seconds, so a stalled transfer only fails after that long. The logging
     * interceptor is added according to finAppConfig.isDebugMode.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .build()
    }

    /**
     * Looked up on every access rather than stored, so each call goes through
     * StoreManager.getOrCreateInstance for this application.
     */
    private val appStore: StoreManager
        get() = StoreManager.getOrCreateInstance(application)

    private val appletDao: FinAppletCache
        get() = appStore.appletStore

    /**
     * Returns the cached record only when its files look usable; a blank id or type gives null. A
     * record with packages needs a non-null frameworkVersion. A record without packages also needs
     * a frameworkVersion, plus an existing file at a path that fits the archive or stream-package
     * layout. A null lookup result is returned as is.
     */
    fun findApplet(appId: String?, appType: String?): FinApplet? {
        return if (appId.isNullOrBlank() || appType.isNullOrBlank()) {
            return null
        } else {
            val applet = appletDao.findApplet(appId, FinAppletType.parse(appType), true)
            if (applet != null) {
                val packages = applet.packages
                if (packages.isNullOrEmpty()) {
                    // 旧的小程序包处理
                    val path = applet.path
                    if (!path.isNullOrEmpty() && applet.frameworkVersion != null) {
                        // Example: for appId "a1" and appType "release" the path must contain
                        // "a1/release" and end with "a1.zip", or else end with
                        // StorageUtil.STREAMPACKAGE_FILE_SUFFIX. Any other path makes the record
                        // count as absent even when the file exists.
                        if (!(path.contains("$appId/$appType") && path.endsWith("$appId.zip"))
                            && !path.endsWith(StorageUtil.STREAMPACKAGE_FILE_SUFFIX)
                        ) {
                            return null
                        }
                        if (File(path).exists()) {
                            return applet
                        }
                    }
                    return null
                } else {
                    if (applet.frameworkVersion == null) {
                        return null
                    }
                    return applet
                }
            } else {
                return applet
            }
        }
    }

    /**
     * Entry point for a whole-applet download. A non-empty ftpkgUrl takes precedence over url and
     * selects stream loading. On a first attempt (isRetry false), AppletCache's stream-load flag
     * for this appId is set to match, and for ftpkg the cache is reset before the flag is set.
     * Retries leave AppletCache untouched.
     */
    fun startAppletDownload(
        requestCode: Int, isRetry: Boolean, finApplet: FinApplet,
        frameworkVersion: String, callback: FinCallback<File>
    ) {
        val appId = finApplet.id
        var isFtpkg = false
        var appletUrl = finApplet.url.orEmpty()
        if (!finApplet.ftpkgUrl.isNullOrEmpty()) {
            appletUrl = finApplet.ftpkgUrl
            if (!isRetry) {
                AppletCache.reset()
                AppletCache.setStreamLoad(appId, true)
            }
            isFtpkg = true
        } else {
            if (!isRetry) {
                AppletCache.setStreamLoad(appId, false)
            }
        }
        // A blank URL fails at once with 12012, before any FinRequest exists, so FinRequestManager
        // never sees this download.
        if (appletUrl.isBlank()) {
            callback.onError(
                12012,
                application.getLocalResString(R.string.fin_applet_applet_url_null).orDefault()
            )
            return
        }

        // groupId is sent as the organId header; a null groupId sends an empty value.
        val organId = finApplet.groupId.orEmpty()
        val request = Request.Builder()
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)
            .url(appletUrl)
            .build()
        // The FinRequest ties URL, request and callback together. The block given to
        // requestWithoutDuplicate starts the transfer, and this same object travels through every
        // retry and the final report.
        val finRequest = FinRequest(appletUrl, request, callback)
        FinRequestManager.requestWithoutDuplicate(finRequest) {
            downloadApplet(requestCode, finApplet, appletUrl, frameworkVersion, isFtpkg, finRequest)
        }
    }

    /**
     * Deletes whatever findOldArchiveFiles selects. A null result from any of its early exits is
     * passed straight to deleteFiles.
     */
    fun removeOldArchives(applet: FinApplet?) {
        findOldArchiveFiles(applet).deleteFiles()
    }

    /**
     * 查询小程序历史所有归档的地址
     */
    private fun findOldArchiveFiles(applet: FinApplet?): List<File>? {
        // Id, type and fileMd5 are all required, because OldArchiveFilter uses them to tell the
        // current archive from older ones. If any is null or blank, nothing is selected.
        applet ?: return null
        val appId = applet.id
        if (appId.isNullOrBlank()) {
            return null
        }
        val appletType = applet.appletType
        if (appletType.isNullOrBlank()) {
            return null
        }
        val fileMd5 = applet.fileMd5
        if (fileMd5.isNullOrBlank()) {
            return null
        }
        val appletDir = StorageUtil.getAppletDirectory(application, finStoreConfig.storeName, appId)
        if (appletDir.exists() && appletDir.isDirectory) {
            // Only entries directly under the applet directory whose name equals a FinAppletType
            // value are scanned. Each such name becomes the envType that OldArchiveFilter compares
            // with the applet's own type.
            val envTypeDirs = appletDir.listFiles(ArchiveNameFilter)
            if (envTypeDirs.isNullOrEmpty()) {
                return null
            }
            val version = applet.version
            val packages = applet.packages

            val oldAppletArchiveFiles = envTypeDirs
                .flatMap {
                    val envType = it.name
                    it.listFilesRecursively(
                        OldArchiveFilter(
                            envType,
                            packages,
                            appletType,
                            version,
                            fileMd5,
                            appId
                        )
                    )
                }
                .filterNotNull()

            FLog.d(
                "FinAppDownloader",
                "getOldAppletArchiveFiles ${oldAppletArchiveFiles.map { it.absolutePath }}"
            )

            return oldAppletArchiveFiles
        }
        return null
    }

    /**
     * Fetches a whole applet on OkHttp's asynchronous queue. Applet fields are first flattened
     * with defaults (empty strings, sequence -1) so that logging and event recording never receive
     * nulls. Both callbacks below run on OkHttp's thread, not the caller's.
     */
    private fun downloadApplet(
        requestCode: Int,
        finApplet: FinApplet,
        appletUrl: String,
        frameworkVersion: String,
        isFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        val appId = finApplet.id.orEmpty()
        val version = finApplet.version.orEmpty()
        val sequence = finApplet.sequence.orDefault(-1)
        val appletType = finApplet.appletType.orEmpty()
        val md5 = finApplet.fileMd5.orEmpty()
        val inGrayRelease = finApplet.inGrayRelease
        val groupId = finApplet.groupId.orEmpty()
        FLog.d(
            "FinAppDownloader",
            "downloadApplet frameworkVersion:$frameworkVersion;finRequest:$finRequest"
        )
        logDownloadRequest(appId, appletUrl)
        // enqueue returns at once; OkHttp then calls exactly one of onFailure or onResponse.
        client.newCall(finRequest.request).enqueue(object : Callback {
            // A transport error retries with 12024 and keeps the current isFtpkg flag. The event
            // is recorded only after retryAppletRequest returns.
            override fun onFailure(call: Call, e: IOException) {
                val errMsg = e.message.orEmpty()
                logDownloadResponse(false, appId, appletUrl, null, errMsg)

                retryAppletRequest(
                    requestCode,
                    12024,
                    application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                    finApplet,
                    appletUrl,
                    frameworkVersion,
                    isFtpkg,
                    finRequest
                )
                recordDownloadEvent(
                    appId,
                    version,
                    sequence,
                    appletType,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    appletUrl,
                    errMsg,
                    requestCode
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode: Int = response.code()
                FLog.d("FinAppDownloader", "statusCode : $statusCode")
                // Only status 200 is treated as a body to save. Any other code, including other
                // 2xx codes, goes to the ApiError branch.
                if (statusCode == 200) {
                    // 下载成功 解析并写入目录
                    var file: File? = null
                    if (isFtpkg) {
                        // An empty frameworkVersion becomes "0.0.0", so the stream-load file and
                        // the final applet file always get a concrete version. The same value is
                        // passed on to finishAppletDownload.
                        val realFrameworkVersion =
                            if (TextUtils.isEmpty(frameworkVersion)) "0.0.0" else frameworkVersion
                        val streamloadFile = StorageUtil.getStreamLoadFile(
                            application,
                            finStoreConfig.storeName,
                            realFrameworkVersion,
                            appId
                        )
                        file = File(streamloadFile.absolutePath)
                        // The target file and its parent directories are created before hashing.
                        // hashAndWriteResponse deletes this File if reading the body throws an
                        // IOException.
                        if (!file.exists()) {
                            if (file.parentFile == null || !file.parentFile.exists()) {
                                file.parentFile?.mkdirs()
                            }
                            file.createNewFile()
                        }
                        // The result is the SHA-256 of the raw response bytes. If it is null,
                        // reading failed and the file was deleted, so finishAppletDownload sees
                        // length 0 and retries with 12024.
                        val byteArray = hashAndWriteResponse(
                            response,
                            finRequest,
                            finApplet.ftpkgSha256,
                            finApplet.name,
                            appId,
                            appletUrl,
                            streamloadFile.absolutePath,
                            file
                        )
                        val appletMd5 = if (byteArray != null) {
                            FileUtil.byteArrayToHexStr(byteArray)
                        } else {
                            ""
                        }
                        finishAppletDownload(
                            requestCode,
                            file,
                            finApplet,
                            appletMd5,
                            finApplet.ftpkgSha256,
                            appletUrl,
                            realFrameworkVersion,
                            finRequest
                        )
                    } else {
                        // The archive directory is derived from store, appId, type, version and
                        // fileMd5. A failure in mkdirs is only printed; opening the output stream
                        // then throws into the catch below.
                        val archiveFinApplet =
                            StorageUtil.getArchivePath(
                                application,
                                finStoreConfig.storeName,
                                appId,
                                appletType,
                                version,
                                md5
                            )
                        var dir = File(archiveFinApplet)
                        if (!dir.exists()) {
                            try {
                                dir.mkdirs()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        var tmpFile: File? = null
                        var fis: InputStream? = null
                        var fos: FileOutputStream? = null
                        try {
                            val fileName = getZipFileName(appId)
                            val path = buildArchivePath(archiveFinApplet, fileName)
                            file = File(path)
                            // Bytes go first to "<path>.downloading", and only a non-empty temp
                            // file is renamed to the real name. A partly written zip therefore
                            // never sits at the final path.
                            tmpFile = File("$path.downloading")
                            // 下载文件
                            fis = response.body()!!.byteStream()
                            // The body is copied in 4096-byte chunks until read returns -1.
                            fos = FileOutputStream(tmpFile)
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = fis.read(buffer)
                                if (read < 0) {
                                    break
                                }
                                fos.write(buffer, 0, read)
                            }
                            fos.flush()

                            // Any earlier file at the final path is removed before the temp file
                            // replaces it. From here on, file becomes null when the temp file is
                            // empty or the rename fails.
                            if (file.exists()) {
                                file.delete()
                            }
                            // 删除空文件
                            if (tmpFile.length() <= 0) {
                                tmpFile.delete()
                                file = null
                            } else if (!tmpFile.renameTo(file)) {
                                // rename失败
                                tmpFile.delete()
                                file.delete()
                                file = null
                            }
                        } catch (t: Throwable) {
                            // Any Throwable while streaming removes both files and clears file.
                            // This includes the exception thrown by !! on a null body, and the
                            // check below turns it into a 12024 retry.
                            t.printStackTrace()
                            logDownloadResponse(
                                false,
                                appId,
                                appletUrl,
                                file?.name,
                                t.localizedMessage
                            )
                            tmpFile?.delete()
                            file?.delete()
                            file = null
                        } finally {
                            // Both streams are closed here whether the copy succeeded or not.
                            IOUtils.closeQuietly(fis, fos)
                        }
                        // The retry passes isFtpkg false, since only non-stream downloads reach
                        // this branch.
                        if (file == null || file.length() <= 0) {
                            retryAppletRequest(
                                requestCode,
                                12024,
                                application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                                finApplet,
                                appletUrl,
                                frameworkVersion,
                                false,
                                finRequest
                            )
                        } else {
                            // An empty fileMd5 skips verification. Otherwise the renamed file's
                            // MD5 must equal it, and a mismatch retries with 12018 while the file
                            // stays on disk.
                            if (md5.isEmpty() || md5 == FileUtil.getFileMd5(file)) {
                                logDownloadResponse(true, appId, appletUrl, file.name, null)
                                FinRequestManager.onRequestWithoutDuplicateSuccess(
                                    finRequest,
                                    file
                                )
                            } else {
                                val failureMsg =
                                    application.getLocalResString(R.string.fin_applet_applet_md5_failed)
                                logDownloadResponse(
                                    false,
                                    appId,
                                    appletUrl,
                                    file.name,
                                    failureMsg
                                )
                                retryAppletRequest(
                                    requestCode,
                                    12018,
                                    failureMsg.orDefault(),
                                    finApplet,
                                    appletUrl,
                                    frameworkVersion,
                                    false,
                                    finRequest
                                )
                            }
                        }
                    }
                } else {
                    // Non-200 responses are converted to an ApiError, with 12024 and the
                    // download-failed string given to translateSpecificError. The resulting local
                    // code and message drive both the retry and the event record.
                    val error = ApiError.convert(response)
                        .translateSpecificError(
                            12024,
                            application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                            application
                        )
                    val errMsg = error.getErrorMsg(application).orEmpty()
                    logDownloadResponse(false, appId, appletUrl, null, errMsg)
                    retryAppletRequest(
                        requestCode, error.getErrorLocalCode(application), errMsg,
                        finApplet, appletUrl, frameworkVersion, isFtpkg, finRequest
                    )
                    recordDownloadEvent(
                        appId,
                        version,
                        sequence,
                        appletType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        appletUrl,
                        errMsg,
                        requestCode
                    )
                }
            }
        })
    }

    /**
     * Reports the failure and supplies a block that calls downloadApplet again with the same
     * applet, URL, framework version and ftpkg flag, using the request FinRequestManager hands it.
     * Whether and how often the block runs is up to FinRequestManager.
     */
    private fun retryAppletRequest(
        requestCode: Int,
        code: Int,
        msg: String,
        finApplet: FinApplet,
        appletUrl: String,
        frameworkVersion: String,
        isFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        FinRequestManager.onRequestWithoutDuplicateFailure(
            code, msg, finRequest
        ) {
            downloadApplet(
                requestCode,
                finApplet,
                appletUrl,
                frameworkVersion,
                isFtpkg,
                it
            )
        }
    }

    /**
     * Whole-applet archives are named after the app id, e.g. "a1" gives "a1.zip". findApplet and
     * OldArchiveFilter expect the same name.
     */
    fun getZipFileName(appId: String): String {
        return "$appId.zip"
    }

    /**
     * Joins with exactly one slash: both "/d/x/" and "/d/x" with "a.zip" give "/d/x/a.zip". Only a
     * single trailing slash is removed.
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return "${archivePath.removeSuffix("/")}/$archiveFileName"
    }

    /**
     * Both paths are resolved with canonicalFile, which removes "." and ".." and follows symlinks.
     * The target must then start with the base plus a separator, so the directory itself and
     * siblings like "/s/ab" for base "/s/a" do not count. Example: base "/s/a" with
     * "/s/a/../b.zip" resolves to "/s/b.zip" and gives false. An IOException also gives false.
     */
    private fun isInsideDirectory(dirPath: String, filePath: String): Boolean {
        return try {
            val base = File(dirPath).canonicalFile
            val target = File(filePath).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Adapts a FinAppInfo: its from field becomes the request code, and toFinApplet supplies the
     * applet. It always starts as a first attempt, with isRetry false.
     */
    fun downloadAppInfo(
        finAppInfo: FinAppInfo,
        pack: Package,
        callback: FinCallback<File>
    ) {
        val requestCode = finAppInfo.from
        val frameworkVersion = finAppInfo.frameworkVersion
        val finApplet = finAppInfo.toFinApplet()
        downloadPackage(requestCode, false, frameworkVersion, finApplet, pack, callback)
    }

    /**
     * Flattens the applet's fields with the same defaults as downloadApplet and delegates. module
     * carries the applet type string, and extraData comes from the applet.
     */
    fun downloadPackage(
        requestCode: Int, isRetry: Boolean, frameworkVersion: String,
        finApplet: FinApplet, pack: Package, callback: FinCallback<File>
    ) {
        val appId = finApplet.id.orEmpty()
        val version = finApplet.version.orEmpty()
        val sequence = finApplet.sequence.orDefault(-1)
        val module = finApplet.appletType.orEmpty()
        val md5 = finApplet.fileMd5.orEmpty()
        val inGrayRelease = finApplet.inGrayRelease
        val groupId = finApplet.groupId.orEmpty()

        prepareSubpackageDownload(
            requestCode, isRetry, finApplet, appId, version, sequence, module, md5, inGrayRelease,
            frameworkVersion, groupId, pack, finApplet.extraData, callback
        )
    }

    /**
     * Validates a subpackage before any network work. URL choice and the AppletCache flag follow
     * the rules of startAppletDownload, and a blank URL fails with 12013. The file name is
     * pack.filename, or pack.name plus ".zip" when that is blank. It fails with 12014 when both
     * are blank or when the name would resolve outside the archive directory.
     */
    private fun prepareSubpackageDownload(
        requestCode: Int,
        isRetry: Boolean,
        finApplet: FinApplet,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        md5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        extraData: Map<String, Any?>?,
        callback: FinCallback<File>
    ) {
        var isFtpkg = false
        var url = pack.fileUrl.orEmpty()
        if (!pack.ftpkgUrl.isNullOrEmpty()) {
            url = pack.ftpkgUrl.toString()
            if (!isRetry) {
                AppletCache.reset()
                AppletCache.setStreamLoad(appId, true)
            }
            isFtpkg = true
        } else {
            if (!isRetry) {
                AppletCache.setStreamLoad(appId, false)
            }
        }
        if (url.isBlank()) {
            callback.onError(
                12013,
                application
                    .getLocalResString(R.string.fin_applet_error_code_applet_subpackage_download_url_invalid)
                    .orDefault()
            )
            return
        }

        // The return inside let leaves prepareSubpackageDownload itself, because let is inline.
        // Example: filename null and name "sub1" give "sub1.zip".
        val filename = pack.filename.let { f ->
            if (f.isNullOrBlank()) {
                val name = pack.name
                if (name.isNullOrBlank()) {
                    callback.onError(
                        12014,
                        application
                            .getLocalResString(R.string.fin_applet_error_code_applet_subpackage_filename_invalid)
                            .orDefault()
                    )
                    return
                }
                "$name.zip"
            } else {
                f
            }
        }

        val subpackageArchivePath = StorageUtil.getArchivePath(
            application,
            finStoreConfig.storeName,
            appId,
            appletType,
            version,
            md5
        )
        // saveResponseStream and downloadLocalInterfaceSubpackage later write to this same archive
        // path plus filename. A name such as "../../x.zip" canonicalises outside the directory and
        // is rejected before anything is written.
        if (!isInsideDirectory(subpackageArchivePath, buildArchivePath(subpackageArchivePath, filename))) {
            callback.onError(
                12014,
                application
                    .getLocalResString(R.string.fin_applet_error_code_applet_subpackage_filename_invalid)
                    .orDefault()
            )
            return
        }

        val request = Request.Builder()
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", groupId)
            .url(url)
            .build()
        val finRequest = FinRequest(url, request, callback)
        // Local-interface applets go through the configured handler instead of OkHttp. On that
        // path the isFtpkg flag is not used.
        FinRequestManager.requestWithoutDuplicate(finRequest) {
            if (finApplet.isLocalInterfaceApplet) {
                downloadLocalInterfaceSubpackage(
                    finApplet,
                    appId,
                    appletType,
                    version,
                    md5,
                    pack,
                    url,
                    filename,
                    extraData,
                    finRequest,
                    callback
                )
            } else {
                downloadSubpackage(
                    requestCode, finApplet, appId,
                    version, sequence, appletType, md5, inGrayRelease, frameworkVersion, groupId,
                    pack, url, filename, isFtpkg, isRetry, finRequest
                )
            }
        }
    }

    /**
     * Downloads a subpackage through the host's ILocalInterfaceAppletHandler instead of HTTP. It
     * builds a local-interface request with the parsed type and extraData, copies the Package into
     * a FetchPackage, and gives the handler the final archive file to fill. DownloadCallback
     * receives the result, verifies it and reports back, calling this method again on a retry.
     */
    internal fun downloadLocalInterfaceSubpackage(
        finApplet: FinApplet,
        appId: String,
        appletType: String,
        version: String,
        md5: String,
        pack: Package,
        url: String,
        filename: String,
        extraData: Map<String, Any?>?,
        finRequest: FinRequest<File>,
        callback: FinCallback<File>
    ) {
        val handler: ILocalInterfaceAppletHandler? =
            AppletHandlerLoader.loadHandler(finAppConfig.localInterfaceAppletHandlerClass)
        // A missing handler is reported as 13021, with a block that re-enters this method, so a
        // retry loads the handler class again.
        if (handler == null) {
            FinRequestManager.onRequestWithoutDuplicateFailure(
                13021,
                application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                finRequest
            ) {
                downloadLocalInterfaceSubpackage(
                    finApplet,
                    appId,
                    appletType,
                    version,
                    md5,
                    pack,
                    url,
                    filename,
                    extraData,
                    it,
                    callback
                )
            }
            return
        }

        val request = IFinAppletRequest.fromLocalInterface(finStoreConfig.apiServer, appId).apply {
            // A blank appletType leaves appType as fromLocalInterface set it. extraData is
            // assigned even when it is null.
            if (appletType.isNotBlank()) {
                appType = FinAppletType.parse(appletType)
            }
            this.extraData = extraData
        }
        val applet = FetchInfoFactory.create(finApplet)
        // Field-by-field copy of the Package for the handler API; null entries in pages become
        // empty strings.
        val fetchPackage = FetchPackage(
            pack.fileMd5,
            pack.fileUrl,
            pack.filename,
            pack.ftpkgUrl,
            pack.ftpkgSha256,
            pack.independent,
            pack.name,
            pack.pages?.map { it.orEmpty() },
            pack.root
        )
        val archivePath = StorageUtil.getArchivePath(
            application,
            finStoreConfig.storeName,
            appId,
            appletType,
            version,
            md5
        )
        // packMd5 is the subpackage's own checksum, which DownloadCallback verifies. md5 is the
        // applet's fileMd5 and is used here only to locate the directory.
        val packMd5 = pack.fileMd5.orEmpty()
        val dir = File(archivePath)
        if (!dir.exists()) {
            try {
                dir.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The handler is given the final path directly; no ".downloading" name is used on this
        // path.
        val path = buildArchivePath(archivePath, filename)
        val file = File(path)
        FLog.d("FinAppDownloader", "downloadLocalInterfaceSubpackage, $appId, ${pack.filename}")
        handler.downloadApplet(
            application, request, applet, fetchPackage, file, DownloadCallback(
                this,
                file,
                packMd5,
                appId,
                pack,
                finRequest,
                finApplet,
                appletType,
                version,
                md5,
                url,
                filename,
                extraData,
                callback
            )
        )
    }

    /**
     * HTTP path for a subpackage. Stream-load bodies are decompressed on the fly and checked by
     * SHA-256 in finishSubpackageFile. Plain bodies are saved by saveResponseStream and checked by
     * MD5 in verifySubpackageSha. Transport and status failures go through retrySubpackageRequest
     * with the arguments unchanged.
     */
    private fun downloadSubpackage(
        requestCode: Int,
        finApplet: FinApplet,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        md5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        url: String,
        filename: String,
        isFtpkg: Boolean,
        isRetry: Boolean,
        finRequest: FinRequest<File>
    ) {
        FLog.d("FinAppDownloader", "downloadSubpackage finRequest : $finRequest")
        logDownloadRequest(appId, url)
        client.newCall(finRequest.request).enqueue(object : Callback {
            // Transport errors retry with 12017 before the event is recorded, in the same order as
            // downloadApplet.
            override fun onFailure(call: Call, e: IOException) {
                val errMsg = e.message.orEmpty()
                logDownloadResponse(false, appId, url, null, errMsg)

                retrySubpackageRequest(
                    requestCode, 12017,
                    application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                        .orDefault(),
                    finApplet, appId, version, sequence, appletType,
                    md5, inGrayRelease, frameworkVersion, groupId, pack, url, filename, isFtpkg,
                    isRetry, finRequest
                )
                recordDownloadEvent(
                    appId,
                    version,
                    sequence,
                    appletType,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    url,
                    errMsg,
                    requestCode
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode: Int = response.code()
                FLog.d("FinAppDownloader", "statusCode : $statusCode")
                if (statusCode == 200) {
                    // pack.ftpkgSha256 and pack.filename must be non-null on this branch, since
                    // both are asserted with !!. The target file and its parents are created
                    // before hashing starts.
                    if (isFtpkg) {
                        val tmp = StorageUtil.getStreamLoadSubpackageFile(
                            application, finStoreConfig.storeName, frameworkVersion, appId, pack
                        )
                        if (!tmp.exists()) {
                            if (tmp.parentFile == null || !tmp.parentFile.exists()) {
                                tmp.parentFile?.mkdirs()
                            }
                            tmp.createNewFile()
                        }
                        val byteArray = hashAndWriteResponse(
                            response,
                            finRequest,
                            pack.ftpkgSha256!!,
                            pack.filename!!,
                            appId,
                            url,
                            tmp.absolutePath,
                            tmp
                        )
                        // A null digest means the read failed and the file was deleted, so
                        // finishSubpackageFile sees length 0 and retries with 12017 before any
                        // checksum comparison.
                        val packMd5 =
                            if (byteArray != null) FileUtil.byteArrayToHexStr(byteArray) else ""
                        finishSubpackageFile(
                            requestCode,
                            tmp,
                            finApplet,
                            appId,
                            version,
                            sequence,
                            appletType,
                            md5,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            pack,
                            packMd5,
                            url,
                            filename,
                            pack.ftpkgSha256 ?: "",
                            finRequest,
                            isRetry
                        )
                    } else {
                        // pack.fileMd5 must be non-null here. An empty value disables the MD5
                        // check in verifySubpackageSha.
                        val packageMd5 = pack.fileMd5!!
                        val saveAppletFile = saveResponseStream(
                            response,
                            finRequest,
                            appId,
                            url,
                            filename,
                            appletType,
                            version,
                            md5
                        )
                        // saveResponseStream returns null for any failure, and verifySubpackageSha
                        // turns that into a 12017 retry.
                        verifySubpackageSha(
                            requestCode,
                            saveAppletFile,
                            finApplet,
                            appId,
                            version,
                            sequence,
                            appletType,
                            md5,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            pack,
                            packageMd5,
                            url,
                            filename,
                            finRequest,
                            isRetry
                        )
                    }
                } else {
                    // Same handling as the whole-applet status branch, but with 12017 and the
                    // subpackage failure string given to translateSpecificError.
                    val error = ApiError.convert(response)
                        .translateSpecificError(
                            12017,
                            application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                                .orDefault(),
                            application
                        )
                    val errMsg = error.getErrorMsg(application).orEmpty()
                    logDownloadResponse(false, appId, url, null, errMsg)
                    retrySubpackageRequest(
                        requestCode, error.getErrorLocalCode(application), errMsg,
                        finApplet, appId, version, sequence, appletType,
                        md5, inGrayRelease, frameworkVersion, groupId, pack, url, filename, isFtpkg, isRetry, finRequest
                    )
                    recordDownloadEvent(
                        appId,
                        version,
                        sequence,
                        appletType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        url,
                        errMsg,
                        requestCode
                    )
                }
            }
        })
    }

    /**
     * Subpackage counterpart of retryAppletRequest: it reports code and msg, and supplies a block
     * that re-runs downloadSubpackage with identical arguments and the request FinRequestManager
     * passes in.
     */
    private fun retrySubpackageRequest(
        requestCode: Int,
        code: Int,
        msg: String,
        finApplet: FinApplet,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        md5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        url: String,
        filename: String,
        isFtpkg: Boolean,
        isRetry: Boolean,
        finRequest: FinRequest<File>
    ) {
        FinRequestManager.onRequestWithoutDuplicateFailure(code, msg, finRequest) {
            downloadSubpackage(
                requestCode, finApplet, appId, version, sequence, appletType,
                md5, inGrayRelease, frameworkVersion, groupId, pack, url, filename, isFtpkg, isRetry, it
            )
        }
    }

    /**
     * Streams a plain subpackage into the archive directory under filename, using the same
     * temp-then-rename steps as the whole-applet path, and returns the final File. It returns null
     * for an empty body, a failed rename or any Throwable, and in each of those cases the temp and
     * final files are both removed.
     */
    private fun saveResponseStream(
        response: Response,
        finRequest: FinRequest<File>,
        appId: String,
        url: String,
        filename: String,
        appletType: String,
        version: String,
        md5: String
    ): File? {
        val archiveFinApplet =
            StorageUtil.getArchivePath(
                application,
                finStoreConfig.storeName,
                appId,
                appletType,
                version,
                md5
            )
        val dir = File(archiveFinApplet)
        if (!dir.exists()) {
            try {
                dir.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        var tmpFile: File? = null
        var destFile: File? = null
        var fis: InputStream? = null
        var fos: FileOutputStream? = null
        try {
            val path = buildArchivePath(archiveFinApplet, filename)
            destFile = File(path)
            tmpFile = File("$path.downloading")
            fis = response.body()!!.byteStream()
            // contentLength is -1 when the server sends no length, so totalLen in progress reports
            // may be -1. Lengths above Int.MAX_VALUE wrap when converted with toInt.
            val totalLen = response.body()!!.contentLength().toInt()
            fos = FileOutputStream(tmpFile)
            val buffer = ByteArray(4096)
            var writtenLen = 0
            var prevProgressTime = 0L
            while (true) {
                val read = fis.read(buffer)
                if (read < 0) {
                    break
                }
                fos.write(buffer, 0, read)
                writtenLen += read
                // Progress is throttled: the first chunk only records the time, and after that at
                // most one report goes out per 500 ms. Example: chunks 0, 200 and 600 ms after the
                // first give one report, at 600 ms. The HTTP status code is passed as the status
                // argument.
                finRequest.callback?.also {
                    if (prevProgressTime == 0L) {
                        prevProgressTime = System.currentTimeMillis()
                    } else {
                        val curTime = System.currentTimeMillis()
                        if (curTime - prevProgressTime >= 500) {
                            val progressInfo =
                                JSONObject()
                                    .put("totalLen", totalLen)
                                    .put("writtenLen", writtenLen)
                            it.onProgress(response.code(), progressInfo.toString())
                            prevProgressTime = curTime
                        }
                    }
                }
            }
            fos.flush()

            // An earlier file at the destination is removed before the rename, as in
            // downloadApplet.
            if (destFile.exists()) {
                destFile.delete()
            }
            // 删除空文件
            if (tmpFile.length() <= 0) {
                tmpFile.delete()
                destFile = null
            } else if (!tmpFile.renameTo(destFile)) {
                // rename失败
                tmpFile.delete()
                destFile.delete()
                destFile = null
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            logDownloadResponse(false, appId, url, destFile?.name, t.localizedMessage)
            tmpFile?.delete()
            destFile?.delete()
            destFile = null
        } finally {
            IOUtils.closeQuietly(fis, fos)
        }
        return destFile
    }

    /**
     * Reads the body once and sends each chunk both to a SHA-256 digest and to AppletCache's
     * decompressor channel opened for archiveFile. No bytes are written to localFile here; it is
     * only deleted on failure. Returns the 32-byte digest, or null after an IOException.
     */
    private fun hashAndWriteResponse(
        response: Response,
        finRequest: FinRequest<File>,
        packageSha256: String,
        fileName: String,
        appId: String,
        url: String,
        archiveFile: String,
        localFile: File
    ): ByteArray? {
        // The channel is opened before reading. Each chunk is passed with its actual length, and
        // makeDecompressEnd runs only after read returns -1.
        val channelId = AppletCache.getDecompressor().makeDecompressStart(archiveFile)
        var ips: InputStream? = null
        var digestBytes: ByteArray? = null
        try {
            val ms: MessageDigest = MessageDigest.getInstance("SHA-256")
            ms.reset()
            ips = response.body()!!.byteStream()
            val totalLen = response.body()!!.contentLength().toInt()
            val buffer = ByteArray(4096)
            var len = 0
            var readBytes = 0
            var prevProgressTime = 0L
            while (ips.read(buffer).also { readBytes = it } >= 0) {
                ms.update(buffer, 0, readBytes)
                AppletCache.getDecompressor().makeDecompressUpdate(channelId, buffer, readBytes)
                len += readBytes
                finRequest.callback?.also {
                    if (prevProgressTime == 0L) {
                        prevProgressTime = System.currentTimeMillis()
                    } else {
                        val curTime = System.currentTimeMillis()
                        if (curTime - prevProgressTime >= 500) {
                            val progressInfo =
                                JSONObject()
                                    .put("totalLen", totalLen)
                                    .put("writtenLen", len)
                            it.onProgress(response.code(), progressInfo.toString())
                            prevProgressTime = curTime
                        }
                    }
                }
            }
            // The decompressor's end code is only logged, so the caller decides success from the
            // digest alone.
            val code = AppletCache.getDecompressor().makeDecompressEnd(channelId)
            digestBytes = ms.digest()
            FLog.d(
                "FinAppDownloader",
                "file name = $fileName, decompress result = $code, sha256 = ${String(
                    digestBytes, Charsets.UTF_8
                )} ftpkg256 =$packageSha256"
            )
        } catch (e: IOException) {
            e.printStackTrace()
            logDownloadResponse(
                false,
                appId,
                url,
                "$fileName${StorageUtil.STREAMPACKAGE_FILE_SUFFIX}",
                e.localizedMessage
            )
            localFile.delete()
            digestBytes = null
        } finally {
            IOUtils.closeQuietly(ips)
        }
        return digestBytes
    }

    /**
     * Completes a stream-load applet. A missing or empty file retries with 12024, a digest
     * different from ftpkgSha256 retries with 12018, and a match moves the file to the applet file
     * for this framework version and reports that destination. All retries pass isFtpkg true. The
     * comparison is plain string equality, so the expected value must match byteArrayToHexStr
     * output exactly.
     */
    private fun finishAppletDownload(
        requestCode: Int,
        file: File?,
        finApplet: FinApplet,
        actualMd5: String,
        expectedMd5: String,
        appletUrl: String,
        frameworkVersion: String,
        finRequest: FinRequest<File>
    ) {
        val appId = finApplet.id.orEmpty()
        if (file == null || file.length() <= 0) {
            retryAppletRequest(
                requestCode,
                12024,
                application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                finApplet,
                appletUrl,
                frameworkVersion,
                true,
                finRequest
            )
        } else {
            if (expectedMd5 != actualMd5) {
                val failureMsg =
                    application.getLocalResString(R.string.fin_applet_applet_md5_failed).orDefault()
                logDownloadResponse(false, appId, appletUrl, file.name, failureMsg)
                retryAppletRequest(
                    requestCode,
                    12018,
                    failureMsg,
                    finApplet,
                    appletUrl,
                    frameworkVersion,
                    true,
                    finRequest
                )
            } else {
                logDownloadResponse(true, appId, appletUrl, file.name, null)
                val destFile =
                    StorageUtil.getAppletFile(application, finStoreConfig.storeName, frameworkVersion, appId)
                // The previous applet file is deleted before the rename. If the rename then fails,
                // that file is already gone and the download is retried with 12024.
                if (destFile.exists()) {
                    destFile.delete()
                }
                if (!file.renameTo(destFile)) {
                    retryAppletRequest(
                        requestCode,
                        12024,
                        application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                        finApplet,
                        appletUrl,
                        frameworkVersion,
                        true,
                        finRequest
                    )
                    return
                }
                FinRequestManager.onRequestWithoutDuplicateSuccess(
                    finRequest,
                    destFile
                )
            }
        }
    }

    /**
     * Final check for plain subpackages. A null or empty file retries with 12017. An empty
     * packMd5, or a matching MD5, reports success with the file in the archive directory. A
     * mismatch retries with 12019 and leaves the file in place. Retries pass isFtpkg false.
     */
    private fun verifySubpackageSha(
        requestCode: Int,
        file: File?,
        finApplet: FinApplet,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        md5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        packMd5: String,
        url: String,
        filename: String,
        finRequest: FinRequest<File>,
        streamLoad: Boolean
    ) {
        if (file == null || file.length() <= 0) {
            retrySubpackageRequest(
                requestCode, 12017,
                application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                    .orDefault(),
                finApplet, appId, version, sequence, appletType, md5, inGrayRelease, frameworkVersion,
                groupId, pack, url, filename, false, isRetry = streamLoad, finRequest
            )
        } else {
            if (packMd5.isEmpty() || packMd5 == FileUtil.getFileMd5(file)) {
                logDownloadResponse(true, appId, url, file.name, null)
                FinRequestManager.onRequestWithoutDuplicateSuccess(
                    finRequest,
                    file
                )
            } else {
                val failureMsg =
                    application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed)
                        .orDefault()
                logDownloadResponse(false, appId, url, file.name, failureMsg)
                retrySubpackageRequest(
                    requestCode, 12019,
                    failureMsg, finApplet, appId, version, sequence, appletType, md5, inGrayRelease, frameworkVersion,
                    groupId, pack, url, filename, false, isRetry = streamLoad, finRequest
                )
            }
        }
    }

    /**
     * Final step for stream-load subpackages. Retries use 12017 for an empty file or a failed
     * rename, and 12019 when packageSha256 differs from the computed digest, all with isFtpkg
     * true. On a match the file moves to the stream-load destination when streamLoad is set,
     * otherwise to the subpackage file; both are keyed by framework version, app id and pack.name.
     */
    private fun finishSubpackageFile(
        requestCode: Int,
        tmp: File?,
        finApplet: FinApplet,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        md5: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        pack: Package,
        packMd5: String,
        url: String,
        filename: String,
        packageSha256: String,
        finRequest: FinRequest<File>,
        streamLoad: Boolean
    ) {
        if (tmp == null || tmp.length() <= 0) {
            retrySubpackageRequest(
                requestCode, 12017,
                application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                    .orDefault(),
                finApplet, appId, version, sequence, appletType, md5, inGrayRelease, frameworkVersion,
                groupId, pack, url, filename, true, streamLoad, finRequest
            )
        } else {
            // packMd5 holds the digest string computed from the body; packageSha256 is the
            // expected value from the Package, or empty when it was null.
            if (packageSha256 != packMd5) {
                val failedMsg =
                    application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed)
                logDownloadResponse(
                    false,
                    appId,
                    url,
                    tmp.name,
                    failedMsg.orDefault()
                )
                retrySubpackageRequest(
                    requestCode, 12019,
                    failedMsg.orDefault(),
                    finApplet, appId, version, sequence, appletType, md5, inGrayRelease, frameworkVersion,
                    groupId, pack, url, filename, true, streamLoad, finRequest
                )
            } else {
                logDownloadResponse(true, appId, url, tmp.name, null)
                val streamloadFile = if (streamLoad) {
                    StorageUtil.getStreamLoadSubpackageDestFile(
                        application,
                        finStoreConfig.storeName,
                        frameworkVersion,
                        appId,
                        pack.name
                    )
                } else {
                    StorageUtil.getSubpackageFile(
                        application,
                        finStoreConfig.storeName,
                        frameworkVersion,
                        appId,
                        pack.name
                    )
                }

                // The existing destination is deleted before the rename, so a failed rename leaves
                // neither the old nor the new file there.
                if (streamloadFile.exists()) {
                    streamloadFile.delete()
                }
                if (!tmp.renameTo(streamloadFile)) {
                    retrySubpackageRequest(
                        requestCode, 12017,
                        application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed)
                            .orDefault(),
                        finApplet, appId, version, sequence, appletType, md5, inGrayRelease, frameworkVersion,
                        groupId, pack, url, filename, true, streamLoad, finRequest
                    )
                    return
                }
                val info = FinAppStreamLoadUnzippedInfo(
                    finApplet.id, pack.name.orEmpty(),
                    finApplet.appletType, finApplet.version, pack.fileMd5.orEmpty(),
                    pack.ftpkgSha256.orEmpty(), true
                )
                // The info is saved under finApplet.finStoreName, while the paths above use
                // finStoreConfig.storeName. A null pack.name becomes empty in both the key and the
                // info.
                StorageUtil.saveStreamLoadInfo(
                    application,
                    finApplet.finStoreName,
                    finApplet.id,
                    pack.name.orEmpty(),
                    info
                )
                // 分包下载成功，写入UnzippedInfo
                FinRequestManager.onRequestWithoutDuplicateSuccess(
                    finRequest, streamloadFile
                )
            }
        }
    }

    /**
     * Records a failed download in eventRecorder with the current time. Only applets whose type
     * string is exactly "release" are recorded; any other type returns at once.
     */
    private fun recordDownloadEvent(
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        errMsg: String,
        requestCode: Int
    ) {
        if (appletType != "release") {
            return
        }
        eventRecorder.updateFullEvent(
            appId, version, sequence, inGrayRelease, frameworkVersion,
            groupId, finStoreConfig.apiServer, url, errMsg, System.currentTimeMillis(),
            requestCode
        )
    }

    companion object
}
