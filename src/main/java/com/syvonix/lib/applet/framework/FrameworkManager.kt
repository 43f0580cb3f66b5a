/*
 * Fetches the metadata of a shared framework package for a store, decides whether the local copy
 * can be reused, and otherwise downloads, verifies and installs the package. Control runs from
 * fetchFramework or fetchAppletFramework into requestFrameworkInfo, which gets a FrameworkInfo
 * either from a host handler or from the store API, plain or encrypted. Then prepareFramework
 * calls checkFrameworkNeedUpdate and, if a download is needed, wraps the download in a FinRequest
 * keyed by store and checksum. The download takes one of two paths: a stream package hashed with
 * SHA-256 and fed to a native decompressor, or a zip archive checked by MD5 and then installed
 * through FrameworkStore. Every outcome ends in exactly one onSuccess or onError on the callback
 * that was passed in, and failures of remote release applets are also sent to eventRecorder.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.webkit.URLUtil

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as ApiResponseWrapper
import com.syvonix.lib.applet.handler.AppletHandlerLoader
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addHttpLoggingInterceptor
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.request.FinRequest
import com.syvonix.lib.applet.request.FinRequestManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.StorageUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Fetches the framework info, then downloads, verifies and installs the framework package.
 */
class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val eventTracker: AppletEventCallback? = null
) {
    private companion object {
        private const val TAG = "FrameworkManager"
    }

    /**
     * Built lazily, so it only exists once a store download runs; host-handler downloads never
     * touch it. The 100-second timeouts apply to connect, read and write alike, and the logging
     * interceptor is added according to finAppConfig.isDebugMode.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .build()
    }

    /**
     * Fetches framework info without an applet: the index is 0, the strings are empty, and the
     * request always goes to the store API rather than a host handler. Because appType is "",
     * reportFrameworkEvent returns at once, so failures on this path are never recorded as events.
     */
    fun fetchFramework(
        finStoreConfig: FinStoreConfig,
        onFetchFrameworkInfoCallback: FinSimpleCallback<FrameworkInfo>? = null
    ) {
        requestFrameworkInfo(
            index = 0,
            finStoreConfig = finStoreConfig,
            isLocalInterfaceApplet = false,
            appletId = "",
            version = "",
            sequence = 0,
            appType = "",
            inGrayRelease = false,
            groupId = "",
            frameworkVersion = "",
            isStream = false,
            extraData = null,
            onFetchFrameworkInfoCallback = onFetchFrameworkInfoCallback
        )
    }


    /**
     * Copies the applet's fields into requestFrameworkInfo, turning null strings into empty ones.
     * It adapts the two lambdas to a FinSimpleCallback, so a null error message reaches onFailure
     * as an empty string.
     */
    fun fetchAppletFramework(
        index: Int,
        finApplet: FinApplet,
        finStoreConfig: FinStoreConfig,
        isStream: Boolean,
        extraData: Map<String, Any>? = null,
        onSuccess: ((frameworkInfo: FrameworkInfo) -> Unit),
        onFailure: ((errorMsg: String, errorCode: Int) -> Unit)
    ) {
        requestFrameworkInfo(
            index,
            finStoreConfig,
            finApplet.isLocalInterfaceApplet,
            finApplet.id.orEmpty(),
            finApplet.version.orEmpty(),
            finApplet.sequence,
            finApplet.appletType.orEmpty(),
            finApplet.inGrayRelease,
            finApplet.groupId.orEmpty(),
            finApplet.frameworkVersion.orEmpty(),
            isStream,
            extraData,
            object : FinSimpleCallback<FrameworkInfo>() {
                override fun onError(code: Int, error: String?) {
                    onFailure.invoke(error.orEmpty(), code)
                }

                override fun onSuccess(result: FrameworkInfo) {
                    onSuccess.invoke(result)
                }
            }
        )
    }

    /**
     * Gets a FrameworkInfo and passes it to prepareFramework. A local interface applet takes it
     * from the handler class named in finAppConfig. Otherwise it uses the V2 store API when
     * encryptServerData is set and the V1 API when it is not. The onSuccess and onError lambdas
     * below are shared by all three sources, so validation and error mapping behave the same
     * whichever source answered.
     */
    private fun requestFrameworkInfo(
        index: Int,
        finStoreConfig: FinStoreConfig,
        isLocalInterfaceApplet: Boolean,
        appletId: String,
        version: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        isStream: Boolean,
        extraData: Map<String, Any>?,
        onFetchFrameworkInfoCallback: FinSimpleCallback<FrameworkInfo>?
    ) {
        val apiServer = finStoreConfig.apiServer
        // Validates the fetched info before anything is downloaded. A null info or a blank version
        // gives 12016. A blank downUrl together with a blank ftpkgUrl gives 12015. If at least one
        // of the two URLs is set, the info goes on to prepareFramework.
        val onSuccess = onSuccess@{ frameworkInfo: FrameworkInfo? ->
            if (frameworkInfo != null && !frameworkInfo.version.isBlank()) {

                @Suppress("LiftReturnOrAssignment")
                if (frameworkInfo.downUrl.isBlank()) {
                    // When downUrl is blank, a non-blank ftpkgUrl is enough, because
                    // prepareFramework prefers ftpkgUrl as the download source.
                    if (frameworkInfo.ftpkgUrl.isNullOrBlank()) {
                        onFetchFrameworkInfoCallback?.onError(
                            12015,
                            application.getLocalResString(R.string.fin_applet_framework_link_invalid)
                        )
                        // Returns only from the labelled lambda, so the 12015 error is the single
                        // callback made for this info.
                        return@onSuccess
                    }
                }
                prepareFramework(
                    index, finStoreConfig, isLocalInterfaceApplet,
                    frameworkInfo, appletId, version, sequence, appType,
                    inGrayRelease, groupId, isStream, extraData, onFetchFrameworkInfoCallback
                )
            } else {
                onFetchFrameworkInfoCallback?.onError(
                    12016,
                    application.getLocalResString(R.string.fin_applet_framework_version_invalid)
                )
            }
        }
        // Maps a failed store call to a callback error, then records the failure. The isEncrypt
        // flag only chooses the API path (v2 or v1) written into the reported URL; it does not
        // affect the callback.
        val onError = { e: Throwable, apiError: ApiError?, isEncrypt: Boolean ->
            FLog.e(TAG, "getFramework error", e)
            if (onFetchFrameworkInfoCallback != null) {
                // Default error code and message used when the failure carries no ApiError, for
                // example on a network failure that arrives through onFailure.
                var errorCode: Int = 12004
                var errorMessage: String =
                    application.getLocalResString(R.string.fin_applet_framework_info_failed)
                // translateSpecificError receives the same defaults, and its result supplies both
                // the code and the message that are finally reported.
                if (apiError != null) {
                    apiError.translateSpecificError(
                        12004,
                        errorMessage,
                        application
                    ).let {
                        errorCode = it.getErrorLocalCode(application)
                        errorMessage = it.getErrorMsg(application)
                    }
                }

                onFetchFrameworkInfoCallback.onError(errorCode, errorMessage)
            }

            val mopPath = if (isEncrypt) {
                "/api/v2/mop/"
            } else {
                "/api/v1/mop/"
            }
            reportFrameworkEvent(
                finStoreConfig,
                appletId, version, sequence, appType,
                inGrayRelease, frameworkVersion, groupId,
                apiServer + mopPath + "runtime/latest-basic-pack",
                e.message.orEmpty(), index
            )
        }
        // The start event fires on every path, including the handler path that may stop right away
        // with 13021.
        eventTracker?.onEvent("get_framework_info_start", isStream)
        if (isLocalInterfaceApplet) {// Local interface applet: the framework info comes from the host's handler
            // AppletHandlerLoader may return null, for instance when no handler class is
            // configured; that case ends with 13021 and no request is made.
            val iLocalInterfaceAppletHandler =
                AppletHandlerLoader.loadHandler(finAppConfig.localInterfaceAppletHandlerClass)
            if (iLocalInterfaceAppletHandler == null) {
                onFetchFrameworkInfoCallback?.onError(
                    13021,
                    application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                )
                return
            }
            val request = IFinAppletRequest.fromLocalInterface(apiServer, appletId)
            // A blank appType leaves the request's default type in place instead of parsing an
            // empty value.
            if (appType.isNotBlank()) {
                request.appType = FinAppletType.parse(appType)
            }
            request.extraData = extraData
            val callback = object : FinSimpleCallback<FetchFrameworkInfo>() {
                override fun onSuccess(result: FetchFrameworkInfo) {
                    eventTracker?.onEvent("get_framework_info_done", isStream)
                    // The handler's result is copied into a FrameworkInfo with only these five
                    // fields, so anything else in FrameworkInfo keeps its default on this path.
                    val frameworkInfo = FrameworkInfo(
                        version = result.version,
                        downUrl = result.downUrl,
                        downMd5 = result.downMd5,
                        ftpkgUrl = result.ftpkgUrl,
                        ftpkgSha256 = result.ftpkgSha256
                    )
                    onSuccess.invoke(frameworkInfo)
                }

                override fun onError(code: Int, error: String?) {
                    FLog.d(TAG, "getFramework fail code:$code error:$error")
                    onFetchFrameworkInfoCallback?.onError(code, error)
                }
            }
            iLocalInterfaceAppletHandler.getFrameworkInfo(application, request, callback)
        } else {
            // The encrypted path sends a fresh random UUID and accepts the decrypted payload only
            // if it comes back with the same UUID.
            if (finStoreConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()

                val loadApi = StoreApiProvider.getV2Api()
                val requestBody = gSon.toJson(finStoreConfig)
                loadApi.getEncryptedFrameworkInfo(
                    requestBody, "",
                    groupId, sdkVersion = "2.48.1", uuid = uuid
                )
                    .enqueue(object :
                        ApiCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                        override fun onResponse(
                            call: ApiCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                            response: ApiResponseWrapper<ApiResponse<EncryptInfo<FrameworkInfo>>>
                        ) {
                            if (response.isSuccessful) {
                                // The body is cast to a non-null type before use, so a successful
                                // response with an empty body would throw here instead of reaching
                                // onSuccess.
                                val apiRes = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>
                                eventTracker?.onEvent("get_framework_info_done", isStream)
                                val info = apiRes.data?.decryptInfo(
                                    finStoreConfig.sdkSecret,
                                    FrameworkInfo::class.java
                                )
                                // Two cases share code 12007: decryption gives null, or the UUID
                                // does not match this request.
                                if (info != null && info.uuid == uuid) {
                                    onSuccess.invoke(info.data)
                                } else {
                                    onFetchFrameworkInfoCallback?.onError(
                                        12007,
                                        application.getLocalResString(R.string.fin_applet_error_code_framework_info_decrypt_failed)
                                    )
                                }
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                // A non-2xx response is converted into an ApiError. Its errorMsg
                                // becomes the Throwable message, and bodyError is used when
                                // errorMsg is blank.
                                val responseError = ApiError.convert(response)
                                val throwable =
                                    Throwable(responseError.errorMsg.ifBlank { responseError.bodyError })
                                onError(throwable, responseError, true)
                            }
                        }

                        override fun onFailure(
                            call: ApiCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                            t: Throwable
                        ) {
                            FLog.d(
                                "RestUtil",
                                "request onFailure:" + t.message
                            )
                            onError(t, null, true)
                        }
                    })
            } else {
                val loadApi = StoreApiProvider.getV1Api()
                val requestBody = gSon.toJson(finStoreConfig)
                loadApi.getFrameworkInfo(
                    requestBody, "", groupId, sdkVersion = "2.48.1"
                )
                    .enqueue(object : ApiCallback<ApiResponse<FrameworkInfo>> {
                        override fun onResponse(
                            call: ApiCall<ApiResponse<FrameworkInfo>>,
                            response: ApiResponseWrapper<ApiResponse<FrameworkInfo>>
                        ) {
                            // Unlike the encrypted branch, apiRes.data goes straight to onSuccess,
                            // which itself treats null data as an invalid version (12016).
                            if (response.isSuccessful) {
                                val apiRes = response.body() as ApiResponse<FrameworkInfo>
                                eventTracker?.onEvent("get_framework_info_done", isStream)
                                onSuccess.invoke(apiRes.data)
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                val responseError = ApiError.convert(response)
                                val throwable =
                                    Throwable(responseError.errorMsg.ifBlank { responseError.bodyError })
                                onError(throwable, responseError, false)
                            }
                        }

                        override fun onFailure(
                            call: ApiCall<ApiResponse<FrameworkInfo>>,
                            t: Throwable
                        ) {
                            FLog.d(
                                "RestUtil",
                                "request onFailure:" + t.message
                            )
                            onError(t, null, false)
                        }
                    })
            }
        }

    }


    /**
     * Reuses the local framework if checkFrameworkNeedUpdate allows it; otherwise it downloads
     * through the host handler or over HTTP. The stream format is chosen only by a non-blank
     * ftpkgUrl, and that choice selects the checksum used both for the task key and for
     * verification.
     */
    private fun prepareFramework(
        index: Int,
        finStoreConfig: FinStoreConfig,
        isLocalInterfaceApplet: Boolean,
        frameworkInfo: FrameworkInfo,
        appletId: String,
        version: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        isStream: Boolean,
        extraData: Map<String, Any>?,
        onFetchFrameworkInfoCallback: FinSimpleCallback<FrameworkInfo>?
    ) {
        val storeName = finStoreConfig.storeName
        val ftpkgUrl = frameworkInfo.ftpkgUrl
        val supportStream = !ftpkgUrl.isNullOrBlank()
        //Check and download framework files
        checkFrameworkNeedUpdate(finStoreConfig, frameworkInfo, supportStream, isStream) { needUpdate ->
            if (!needUpdate) {
                // No download is needed, so the info is returned through the success callback at
                // once.
                onFetchFrameworkInfoCallback?.onSuccess(frameworkInfo)
                return@checkFrameworkNeedUpdate
            }
            // ftpkgUrl wins over downUrl whenever it is set, matching the supportStream choice
            // made above.
            var downloadUrl = frameworkInfo.downUrl
            if (!ftpkgUrl.isNullOrBlank()) {
                downloadUrl = ftpkgUrl
            }
            // Any URL that URLUtil does not see as http or https is treated as a path on the API
            // server. For example, a downUrl of "/pkg/f.zip" is prefixed with
            // finStoreConfig.apiServer.
            if (!URLUtil.isNetworkUrl(downloadUrl)) {
                downloadUrl = finStoreConfig.apiServer + downloadUrl
            }
            // This check runs after the prefix is added, so it only triggers when both the URL and
            // apiServer are blank.
            if (downloadUrl.isBlank()) {
                onFetchFrameworkInfoCallback?.onError(
                    12015,
                    application.getLocalResString(R.string.fin_applet_framework_link_invalid)
                )
                return@checkFrameworkNeedUpdate
            }
            // Any archive already stored for this version is removed before the new download
            // starts.
            FrameworkStore.removeFrameworkArchive(application, storeName, frameworkInfo.version)
            eventTracker?.onEvent("download_framework_start", isStream)
            // The common SDK headers and the organId header are built into the Request here;
            // downloadAndUnzipFramework sends task.request as it is.
            val request = Request.Builder()
                .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .addHeader("organId", groupId)
                .url(downloadUrl)
                .build()
            // Key of the download task: store name plus the package checksum
            val taskKey = storeName + if (supportStream) {
                frameworkInfo.ftpkgSha256.orEmpty()
            } else {
                frameworkInfo.downMd5
            }
            // This callback is the only place in this file where a download result reaches
            // onFetchFrameworkInfoCallback. A null error message is replaced with the localized
            // download-failed text.
            val task = FinRequest(taskKey, request, object : FinSimpleCallback<Void?>() {
                override fun onSuccess(result: Void?) {
                    FLog.d(TAG, "downloadFramework onSuccess")
                    onFetchFrameworkInfoCallback?.onSuccess(frameworkInfo)
                }

                override fun onError(code: Int, error: String?) {
                    FLog.e(TAG, "downloadFramework onError code:$code error:$error")
                    onFetchFrameworkInfoCallback?.onError(
                        code,
                        error ?: application.getLocalResString(
                            R.string.fin_applet_error_code_download_framework_file_failed
                        )
                    )
                }
            })
            // The lambda does the actual work. Its inner callbacks report to FinRequestManager
            // together with the task, rather than to the caller directly.
            FinRequestManager.requestWithoutDuplicate(task) {
                // Local interface applets download through the host handler even though a
                // downloadUrl was computed; that URL is only used on the HTTP path.
                if (isLocalInterfaceApplet) {
                    fetchLocalInterfaceFramework(
                        finStoreConfig,
                        frameworkInfo,
                        appletId,
                        appType,
                        extraData,
                        isStream,
                        object : FinSimpleCallback<Void?>() {
                            override fun onSuccess(result: Void?) {
                                FinRequestManager.onRequestWithoutDuplicateSuccess(task, result)
                            }

                            override fun onError(code: Int, error: String?) {
                                FinRequestManager.onRequestWithoutDuplicateFailure(code, error.orEmpty(), task)
                            }
                        }
                    )
                } else {
                    downloadAndUnzipFramework(
                        index,
                        finStoreConfig,
                        frameworkInfo,
                        downloadUrl,
                        appletId,
                        version,
                        sequence,
                        appType,
                        inGrayRelease,
                        groupId,
                        supportStream,
                        isStream,
                        task,
                        object : FinSimpleCallback<Void?>() {
                            override fun onSuccess(result: Void?) {
                                FinRequestManager.onRequestWithoutDuplicateSuccess(task, result)
                            }

                            override fun onError(code: Int, error: String?) {
                                FinRequestManager.onRequestWithoutDuplicateFailure(code, error.orEmpty(), task)
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Reports through [onComplete] whether the framework has to be downloaded.
     */
    fun checkFrameworkNeedUpdate(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        supportStream: Boolean,
        isStream: Boolean,
        onComplete: (result: Boolean) -> Unit
    ) {
        // Runs on a background thread through runAsync, so onComplete can be called from that
        // thread. Also, when unzipFramework runs, onComplete is only called after the install has
        // finished.
        runAsync {
            val storeName = finStoreConfig.storeName
            val infoVersion = frameworkInfo.version
            val packageMd5 = frameworkInfo.downMd5
            FLog.d(TAG, "checkFrameworkNeedUpdate:$infoVersion")

            // Decides once a matching package is known. An installed framework means no update is
            // needed. For a stream package, a missing install means a download is needed. For a
            // zip, the found archive is installed, and a failed install means a download is
            // needed. archiveFile is null only in the stream branch, which never reaches the unzip
            // case, so the !! holds.
            val checkLocalFile = { archiveFile: File? ->
                if (StorageUtil.isFrameworkExist(application, storeName, infoVersion)) {
                    onComplete.invoke(false)
                } else if (supportStream) {
                    FLog.d(TAG, "checkFrameworkNeedUpdate stream framework not exists")
                    onComplete.invoke(true)
                } else {
                    FLog.d(TAG, "checkFrameworkNeedUpdate zip framework not exists, unzip...")
                    unzipFramework(
                        finStoreConfig, frameworkInfo,
                        archiveFile!!, isStream,
                        object : FinSimpleCallback<Void?>() {
                            override fun onSuccess(result: Void?) {
                                onComplete.invoke(false)
                            }

                            override fun onError(code: Int, error: String?) {
                                onComplete.invoke(true)
                            }
                        })
                }
            }

            // For stream packages, the per-store framework info file saved by an earlier
            // successful download decides reuse; the framework directory is not scanned.
            if (supportStream) {
                // When ftpkgUrl is blank the expected hash is the empty string, so a match can
                // then only come from downMd5.
                val ftpkgSha256 = if (!frameworkInfo.ftpkgUrl.isNullOrBlank()) {
                    frameworkInfo.ftpkgSha256.orEmpty()
                } else {
                    ""
                }

                val frameworkInfoFile = StorageUtil.getFrameworkInfoFile(application, storeName)
                if (frameworkInfoFile != null && frameworkInfoFile.exists()) {
                    try {
                        val json = frameworkInfoFile.readText()
                        val frameworkInfoLocal: FrameworkInfo? = gSon.fromJson(json, FrameworkInfo::class.java)
                        // Either checksum matching is enough. Example: the stored ftpkgSha256
                        // differs but downMd5 is equal, so checkLocalFile still runs.
                        if (frameworkInfoLocal != null && (ftpkgSha256 == frameworkInfoLocal.ftpkgSha256 || packageMd5 == frameworkInfoLocal.downMd5)) {
                            checkLocalFile(null)
                            return@runAsync
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A missing file, unreadable JSON or a checksum mismatch all end here and request
                // a download; parse exceptions are only printed.
                onComplete.invoke(true)
                return@runAsync
            } else {
                // listFiles can return null, for example when the directory is missing; that is
                // treated like an empty directory and leads to a download.
                val frameworkList = StorageUtil.getFrameworkDir(application, storeName).listFiles()
                if (!frameworkList.isNullOrEmpty()) {
                    for (archiveFile in frameworkList) {
                        // Only the first archive for this version is checked; the method returns
                        // after it whatever the outcome.
                        if (FrameworkStore.isFrameworkArchive(archiveFile.name, infoVersion)) {
                            // With no expected MD5, the archive found is accepted without hashing.
                            if (packageMd5.isEmpty()) {
                                FLog.d(TAG, "downMd5 is empty, no need to check md5")
                                checkLocalFile(archiveFile)
                                return@runAsync
                            }
                            val archiveFileMd5 = FileUtil.getFileMd5(archiveFile)
                            if (archiveFileMd5 == packageMd5) {
                                FLog.d(TAG, "A framework with the same version already exists!")
                                checkLocalFile(archiveFile)
                            } else {
                                FLog.e(TAG, "A framework with the same version md5 check failed")
                                // The mismatched archive is left in place here; prepareFramework
                                // calls removeFrameworkArchive before it downloads again.
                                onComplete.invoke(true)
                            }
                            return@runAsync
                        }
                    }
                }

                onComplete.invoke(true)
            }
        }
    }

    /**
     * Lets the host handler write the archive into StorageUtil's archive file, then checks its
     * length and MD5 and installs it. The password the handler returns is stored on frameworkInfo
     * before unzipping, so installFramework can see it.
     */
    private fun fetchLocalInterfaceFramework(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        appletId: String,
        appType: String,
        extraData: Map<String, Any>?,
        isStream: Boolean,
        onDownloadCallback: FinSimpleCallback<Void?>
    ) {
        val iLocalInterfaceAppletHandler =
            AppletHandlerLoader.loadHandler(finAppConfig.localInterfaceAppletHandlerClass)
        // The error text falls back to a fixed English string when AppInfoUtils has no context.
        if (iLocalInterfaceAppletHandler == null) {
            onDownloadCallback.onError(
                13021, AppInfoUtils.getContext()?.run {
                    getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                } ?: "LocalInterfaceAppletHandler object not set"
            )
            return
        }
        val request = IFinAppletRequest.fromLocalInterface(finStoreConfig.apiServer, appletId)
        if (appType.isNotBlank()) {
            request.appType = FinAppletType.parse(appType)
        }
        request.extraData = extraData
        val storeName = finStoreConfig.storeName
        val downMd5 = frameworkInfo.downMd5
        // The handler receives only version, URL and MD5; the two stream fields are passed as
        // empty strings, so this path never uses the stream format.
        val fetchFrameworkInfo = FetchFrameworkInfo(
            frameworkInfo.version,
            frameworkInfo.downUrl,
            downMd5,
            "",
            ""
        )
        // Archive path is derived from store name, version and sequence, the same path
        // downloadZipFramework writes, so both download paths store the archive in the same place.
        val archiveFile = StorageUtil.getArchiveFile(application, storeName, frameworkInfo.version, frameworkInfo.sequence)
        val callback = object : FinSimpleCallback<String?>() {
            override fun onSuccess(password: String?) {
                // An empty or missing file is deleted and reported as 10010, even though the
                // handler reported success.
                if (archiveFile.length() <= 0L) {
                    FLog.e(
                        TAG,
                        "downloadAndUnzipLocalInterfaceFramework fail! length:" + archiveFile.length()
                    )
                    archiveFile.delete()
                    onDownloadCallback.onError(
                        10010,
                        application.getLocalResString(R.string.fat_file_not_exist)
                    )
                } else {
                    // MD5 is checked only when an expected value exists; on mismatch the file is
                    // deleted and 12020 is returned.
                    if (downMd5.isNotEmpty()) {
                        val archiveFileMd5 = FileUtil.getFileMd5(archiveFile)
                        if (archiveFileMd5 != downMd5) {
                            FLog.e(
                                TAG,
                                "downloadAndUnzipLocalInterfaceFramework fail! archiveFileMd5:$archiveFileMd5 downMd5:$downMd5"
                            )
                            archiveFile.delete()
                            onDownloadCallback.onError(
                                12020,
                                application.getLocalResString(
                                    R.string.fin_applet_framework_md5_failed
                                )
                            )
                            return
                        }
                    }
                    frameworkInfo.password = password
                    unzipFramework(
                        finStoreConfig, frameworkInfo, archiveFile, isStream,
                        onDownloadCallback
                    )
                }
            }

            override fun onError(code: Int, error: String?) {
                FLog.d(
                    TAG,
                    "downloadAndUnzipLocalInterfaceFramework fail code:$code error:$error"
                )
                // A failed handler download also deletes any partial archive, so a later
                // checkFrameworkNeedUpdate will not find it.
                archiveFile.delete()
                onDownloadCallback.onError(code, error)
            }
        }

        iLocalInterfaceAppletHandler.downloadFramework(
            application,
            request,
            fetchFrameworkInfo,
            archiveFile,
            callback
        )
    }

    /**
     * Sends task.request with the shared client and, on HTTP 200, saves the body as a stream
     * package or as a zip. Every path ends with onDownloadCallback called once, and failures are
     * also sent to reportFrameworkEvent.
     */
    private fun downloadAndUnzipFramework(
        index: Int,
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        downloadUrl: String,
        appletId: String,
        version: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        isStreamLoad: Boolean,
        isStream: Boolean,
        task: FinRequest<*>,
        onDownloadCallback: FinSimpleCallback<Void?>
    ) {
        try {
            val frameworkVersion = frameworkInfo.version
            // enqueue runs the callback on an OkHttp worker thread, so the file writes and the
            // install below run off the caller's thread.
            client.newCall(task.request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val statusCode = response.code()
                    FLog.d(TAG, "downloadAndUnzipFramework statusCode:$statusCode")
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, goes to the error branch.
                    if (statusCode == 200) {
                        val storeName = finStoreConfig.storeName
                        // Interning makes equal path strings share one monitor object, so two
                        // downloads of the same file in this process run one after the other. The
                        // FileLock taken inside is for other processes: a second lock on the same
                        // file within one JVM would throw OverlappingFileLockException.
                        val lockPath = if (isStreamLoad) {
                            StorageUtil.getStreamFrameworkPath(application, storeName, frameworkVersion)
                        } else {
                            StorageUtil.getArchiveFilePath(application, storeName, frameworkInfo.version, frameworkInfo.sequence)
                        }
                        // Only one thread at a time writes the same framework file
                        synchronized(lockPath.intern()) {
                            if (isStreamLoad) {
                                downloadStreamFramework(
                                    finStoreConfig, frameworkInfo, response,
                                    frameworkVersion, isStream, onDownloadCallback
                                )
                            } else {
                                downloadZipFramework(
                                    finStoreConfig, frameworkInfo, response,
                                    isStream, onDownloadCallback
                                )
                            }
                        }
                    } else {
                        // The error code and message come from the response, translated with 12023
                        // and the download-failed text as defaults.
                        val responseError = ApiError.convert(response).translateSpecificError(
                            12023,
                            application.getLocalResString(
                                R.string.fin_applet_error_code_download_framework_file_failed
                            ),
                            application
                        )
                        val errorMsg = responseError.getErrorMsg(application)
                        FLog.e(TAG, "downloadAndUnzipFramework " + responseError.getErrorMsg(application))
                        onDownloadCallback.onError(responseError.getErrorLocalCode(application), errorMsg)
                        reportFrameworkEvent(
                            finStoreConfig,
                            appletId, version, sequence, appType,
                            inGrayRelease, frameworkVersion, groupId,
                            downloadUrl, errorMsg, index
                        )
                    }
                }

                // Transport failures always report 12023 with the localized text; the IOException
                // message goes only to the log and the event report.
                override fun onFailure(call: Call, e: IOException) {
                    val errorMsg = e.message.orEmpty()
                    FLog.d(TAG, "downloadAndUnzipFramework error", e)
                    onDownloadCallback.onError(
                        12023,
                        application.getLocalResString(
                            R.string.fin_applet_error_code_download_framework_file_failed
                        )
                    )
                    reportFrameworkEvent(
                        finStoreConfig,
                        appletId, version, sequence, appType,
                        inGrayRelease, frameworkVersion, groupId,
                        downloadUrl, errorMsg, index
                    )
                }
            })
        } catch (throwable: Throwable) {
            // Catches exceptions thrown while building or enqueuing the call, before any response
            // exists.
            throwable.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipFramework error", throwable)
            onDownloadCallback.onError(
                12023,
                application.getLocalResString(
                    R.string.fin_applet_error_code_download_framework_file_failed
                )
            )
        }
    }

    /**
     * Finishes a stream download. The downloaded file must be non-empty and, when an expected hash
     * exists, match the computed SHA-256. It is then moved over the stream archive, and a marker
     * file and the framework info are written. No unzip step runs here, because the content was
     * already decompressed while it downloaded.
     */
    private fun verifyStreamFramework(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        downloadingFile: File?,
        sha256: String,
        version: String,
        isStream: Boolean,
        onDownloadCallback: FinSimpleCallback<Void?>
    ) {
        val storeName = finStoreConfig.storeName
        val packageSha256 = frameworkInfo.ftpkgSha256.orEmpty()
        // A null file here means downloadStreamFramework failed and has already deleted its
        // temporary file; that case ends in 12023.
        if (null != downloadingFile && downloadingFile.length() > 0) {
            // An empty ftpkgSha256 skips the check. The mismatch reuses the MD5 error code 12020
            // and its message.
            if (packageSha256.isNotEmpty() && sha256 != packageSha256) {
                FLog.e(
                    TAG,
                    "downloadAndUnzipStreamFramework fail! sha256:$sha256 ftpkgSha256:$packageSha256"
                )
                downloadingFile.delete()
                onDownloadCallback.onError(
                    12020,
                    application.getLocalResString(
                        R.string.fin_applet_framework_md5_failed
                    )
                )
                return
            }
            // An existing archive is deleted first so that the rename below can take its place.
            val archiveFile = StorageUtil.getStreamArchiveFile(application, storeName, version)
            if (archiveFile.exists()) {
                archiveFile.delete()
            }
            // If renameTo fails, the temporary file is deleted and 12023 is reported; no marker or
            // info is written.
            if (downloadingFile.renameTo(archiveFile)) {
                eventTracker?.onEvent(
                    "download_framework_done",
                    isStream,
                    mapOf("packageSize" to archiveFile.length())
                )
                // Writes the marker file for this version before the info is saved.
                FrameworkStore.createMarkerFile(
                    application,
                    storeName,
                    version,
                    null
                )
                // The saved info is what the stream branch of checkFrameworkNeedUpdate compares
                // checksums against later.
                FrameworkStore.saveFrameworkInfo(
                    application,
                    storeName,
                    frameworkInfo
                )
                onDownloadCallback.onSuccess(null)
            } else {
                FLog.e(TAG, "downloadAndUnzipStreamFramework rename fail!")
                downloadingFile.delete()
                onDownloadCallback.onError(
                    12023,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_download_framework_file_failed
                    )
                )
            }
        } else {
            FLog.e(
                TAG,
                "downloadAndUnzipStreamFramework fail! length:" + (downloadingFile?.length())
            )
            downloadingFile?.delete()
            onDownloadCallback.onError(
                12023,
                application.getLocalResString(
                    R.string.fin_applet_error_code_download_framework_file_failed
                )
            )
        }

    }

    /**
     * Reads the response body once, in 4096-byte chunks. Each chunk goes both into a SHA-256
     * digest and into a native decompress session opened on the downloading file's path. The
     * result is passed to verifyStreamFramework, and the finally block releases the lock, the
     * streams and the native handle.
     */
    private fun downloadStreamFramework(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        response: Response,
        version: String,
        isStream: Boolean,
        onDownloadCallback: FinSimpleCallback<Void?>
    ) {
        val storeName = finStoreConfig.storeName
        var downloadingFile: File? = null
        var randomAccessFile: RandomAccessFile? = null
        var fileLock: FileLock? = null
        var inputStream: InputStream? = null
        var sha256 = ""
        // The handle stays null until makeDecompressStart returns, so the finally block ends the
        // session only if it was actually started.
        var handle: Long? = null
        try {
            downloadingFile =
                StorageUtil.getDownloadingFile(application, storeName, version)
            // The file is opened in "rw" mode, which creates it if needed, so that an exclusive
            // channel lock can be taken on it.
            randomAccessFile = RandomAccessFile(downloadingFile, "rw")
            // If locking fails, the file is closed and the download goes on without a lock; the
            // later close calls just do nothing.
            fileLock = try {
                randomAccessFile.channel.lock()
            } catch (t: Throwable) {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipStreamFramework fileLock error", t)
                IOUtils.closeQuietly(randomAccessFile)
                null
            }

            handle = SdkCoreHolder.instance.makeDecompressStart(
                downloadingFile.absolutePath
            )
            val digest = MessageDigest.getInstance("SHA-256")
            digest.reset()
            // The body is assumed non-null; if it is null, the !! throws into the catch below,
            // which reports failure.
            inputStream = response.body()!!.byteStream()
            val byteArray = ByteArray(4096)
            var count = 0
            // Hash the package while feeding it to the native decompressor
            while (inputStream!!.read(byteArray).also { count = it } >= 0) {
                digest.update(byteArray, 0, count)
                SdkCoreHolder.instance.makeDecompressUpdate(
                    handle,
                    byteArray,
                    count
                )
            }
            // The digest covers every byte read from the response, and it is checked against
            // ftpkgSha256 in verifyStreamFramework.
            sha256 = FileUtil.byteArrayToHexStr(digest.digest())
            IOUtils.closeQuietly(inputStream)
            // Setting the stream to null keeps the finally block from closing it a second time.
            inputStream = null

            verifyStreamFramework(
                finStoreConfig, frameworkInfo,
                downloadingFile, sha256, version, isStream, onDownloadCallback
            )
        } catch (throwable: Throwable) {
            // After any error, the partial file is deleted and set to null, so
            // verifyStreamFramework takes its failure branch and reports 12023.
            throwable.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipStreamLoadFramework error", throwable)
            downloadingFile?.delete()
            downloadingFile = null
            IOUtils.closeQuietly(inputStream)
            inputStream = null
            verifyStreamFramework(
                finStoreConfig, frameworkInfo,
                downloadingFile, sha256, version, isStream, onDownloadCallback
            )
        } finally {
            // The lock and the native session are only released after verifyStreamFramework has
            // returned, so the rename and marker writes happen while both are still held.
            fileLock?.close()
            IOUtils.closeQuietly(inputStream, randomAccessFile)
            if (null != handle) {
                SdkCoreHolder.instance.makeDecompressEnd(handle)
            }
        }

    }

    /**
     * Copies the response body into the archive file while holding a lock on a separate file, then
     * hands the archive to verifyZipFramework. Errors lead to the same verify call with a null
     * archive, so exactly one callback outcome still follows.
     */
    private fun downloadZipFramework(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        response: Response,
        isStream: Boolean,
        onDownloadCallback: FinSimpleCallback<Void?>
    ) {
        var archiveFile: File? = null
        var randomAccessFile: RandomAccessFile? = null
        var fileLock: FileLock? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            archiveFile = StorageUtil.getArchiveFile(
                application,
                finStoreConfig.storeName,
                frameworkInfo.version,
                frameworkInfo.sequence
            )
            // The lock is taken on a sibling ".lock" file of the archive
            val lockFile = File(archiveFile.absolutePath + ".lock")
            // A separate lock file means the archive itself can be truncated by FileOutputStream
            // and deleted on failure without touching the locked file.
            randomAccessFile = RandomAccessFile(lockFile, "rw")
            // A failed lock closes the lock file and the download goes on unlocked, the same as on
            // the stream path.
            fileLock = try {
                randomAccessFile.channel.lock()
            } catch (t: Throwable) {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipFramework fileLock error", t)
                IOUtils.closeQuietly(randomAccessFile)
                null
            }
            inputStream = response.body()!!.byteStream()
            outputStream = FileOutputStream(archiveFile)
            val byteArray = ByteArray(4096)
            var count = 0
            while (inputStream.read(byteArray).also { count = it } >= 0) {
                outputStream.write(byteArray, 0, count)
            }
            // Flushing before verification makes the MD5 below see all written bytes; the stream
            // itself is only closed in the finally block.
            outputStream.flush()
            verifyZipFramework(finStoreConfig, frameworkInfo, archiveFile, isStream, onDownloadCallback)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipFramework error", throwable)
            // Deleting the partial archive and passing null makes verifyZipFramework report 12023.
            archiveFile?.delete()
            archiveFile = null
            verifyZipFramework(finStoreConfig, frameworkInfo, archiveFile, isStream, onDownloadCallback)
        } finally {
            fileLock?.close()
            IOUtils.closeQuietly(inputStream, outputStream, randomAccessFile)
        }
    }

    /**
     * Checks that the archive is non-empty and, when downMd5 is set, that its MD5 matches; then it
     * records the size and installs the framework. A mismatch deletes the archive and reports
     * 12020; a null or empty archive reports 12023.
     */
    private fun verifyZipFramework(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        archiveFile: File?,
        isStream: Boolean,
        onDownloadCallback: FinSimpleCallback<Void?>
    ) {
        // The length check comes first, so hashing never runs on a missing or empty file.
        if (null != archiveFile && archiveFile.length() > 0L) {
            val packageMd5 = frameworkInfo.downMd5
            if (packageMd5.isNotEmpty()) {
                val archiveFileMd5 = FileUtil.getFileMd5(archiveFile)
                if (archiveFileMd5 != packageMd5) {
                    FLog.e(
                        TAG,
                        "downloadAndUnzipFramework fail! archiveFileMd5:$archiveFileMd5 downMd5:$packageMd5"
                    )
                    archiveFile.delete()
                    onDownloadCallback.onError(
                        12020,
                        application.getLocalResString(
                            R.string.fin_applet_framework_md5_failed
                        )
                    )
                    return
                }
            }

            // The reported packageSize is the compressed archive length in bytes.
            eventTracker?.onEvent(
                "download_framework_done",
                isStream,
                mapOf("packageSize" to archiveFile.length())
            )

            //unzip
            unzipFramework(
                finStoreConfig,
                frameworkInfo,
                archiveFile,
                isStream,
                onDownloadCallback
            )
        } else {
            FLog.e(TAG, "downloadAndUnzipFramework fail! length:" + (archiveFile?.length()))
            archiveFile?.delete()
            onDownloadCallback.onError(
                12023,
                application.getLocalResString(
                    R.string.fin_applet_error_code_download_framework_file_failed
                )
            )
        }

    }

    /**
     * Installs the archive through FrameworkStore.installFramework and maps its boolean result to
     * the callback: true gives success, false gives 13006. The flag only tags the unzip events.
     */
    private fun unzipFramework(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        archiveFile: File,
        supportSteam: Boolean,
        onDownloadCallback: FinSimpleCallback<Void?>
    ) {
        eventTracker?.onEvent("unzip_framework_start", supportSteam)
        // The install runs on the caller's thread; from downloadAndUnzipFramework, that is the
        // OkHttp callback thread, still inside the path lock.
        val result = FrameworkStore.installFramework(application, finStoreConfig, archiveFile, frameworkInfo)
        if (result) {
            // packageSize is always sent as 0 for the unzip event; the archive size was reported
            // with the download event.
            eventTracker?.onEvent(
                "unzip_framework_done",
                supportSteam,
                mapOf("packageSize" to 0L)
            )
            onDownloadCallback.onSuccess(null)
        } else {
            onDownloadCallback.onError(
                13006,
                application.getLocalResString(
                    R.string.fin_applet_framework_unzip_failed
                )
            )
        }
    }

    /**
     * Records a framework failure in eventRecorder, with the failing URL, the error message, the
     * current time in milliseconds and the request index. Applets of any other type, including the
     * empty type used by fetchFramework, are never reported.
     */
    private fun reportFrameworkEvent(
        finStoreConfig: FinStoreConfig,
        appletId: String,
        version: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        frameworkDownloadUrl: String,
        errorMsg: String,
        index: Int
    ) {
        // The comparison is case-sensitive, so only the exact string "release" passes.
        if (appType != "release") return
        eventRecorder
            .updateFullEvent(
                appletId,
                version,
                sequence,
                inGrayRelease,
                frameworkVersion,
                groupId,
                finStoreConfig.apiServer,
                frameworkDownloadUrl,
                errorMsg,
                System.currentTimeMillis(),
                index
            )
    }

}
