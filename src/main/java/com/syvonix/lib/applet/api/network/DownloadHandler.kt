package com.syvonix.lib.applet.api.network

import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.stetho.StethoInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getFileExtension
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.RefererUtils
import com.syvonix.lib.applet.utils.ProgressHelper
import com.syvonix.lib.applet.utils.RequestUtils
import com.syvonix.lib.applet.utils.containsKeyIgnoreCase
import com.syvonix.lib.applet.utils.resolveFileName
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class DownloadHandler(private val host: Host) {

    /**
     * Maps a taskId, or a generated UUID when there is none, to the in-flight call; it is written
     * from the caller and from OkHttp callback threads, hence the concurrent map, and a repeated
     * taskId replaces the earlier entry.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Created on first use from the host activity and config; used when no filePath is given.
     */
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    private val usrDirProvider: AppletUsrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    /**
     * Returns at once; the outcome always reaches callback later, either directly on failure or
     * via the main-thread result runnable.
     */
    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val appConfig = host.finAppConfig
        val appInfo = host.finAppInfo
        val filePath = param.optString("filePath")
        if (!filePath.isNullOrEmpty() && !filePath.startsWith("finfile://usr/")) {
            callback.fail("permission denied, open $filePath")
            return
        }
        val taskId = param.optString("taskId")
        var dirPath: String = tempDirProvider.getDirForWrite().absolutePath
        if (!filePath.isNullOrEmpty()) {
            dirPath = usrDirProvider.getDirForWrite().absolutePath
        }
        if (TextUtils.isEmpty(dirPath)) {
            callback.onFail()
            return
        }

        // Delegation is decided before the url, timeout and domain checks, so a delegated handler
        // receives param without any of them.
        val delegatedHandler = getDelegatedHandler(event, appConfig)
        if (delegatedHandler != null) {
            downloadWithHandler(delegatedHandler, appInfo, param, callback, taskId, filePath, dirPath)
            return
        }

        val url = param.optString("url")
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong yields 0 when timeout is absent, so absent, zero or negative values all become
        // 60000 ms, applied separately to connect, read and write.
        val timeout = param.optLong("timeout").takeIf { it > 0 } ?: 60000L
        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        // Without a domain checker the download fails with no message rather than skipping the
        // check.
        val domainChecker = host.finContext.domainChecker
        if (domainChecker == null) {
            callback.onFail()
            return
        }

        val checkResult = domainChecker.checkDownload(url)
        if (!checkResult.isAllowed()) {
            illegalDomain(callback, event, checkResult)
            return
        }

        // Later putAll calls overwrite equal keys, so request headers beat app-config headers,
        // which beat the default User-Agent; Referer is added only when no key matches it ignoring
        // case.
        val headerJson = param.optJSONObject("header")
        val headers = mutableMapOf<String, String>("User-Agent" to RequestHandler.getUserAgent())
        headers.putAll(appConfig.header ?: mapOf())
        headers.putAll(RequestUtils.convertToMap(headerJson))
        val referer = RefererUtils.getReferer(appInfo)
        if (!headers.containsKeyIgnoreCase("Referer") && referer.isNotEmpty()) {
            headers["Referer"] = referer
        }

        // Profiling is on unless the caller passes false; its listener is read once the body has
        // been written.
        val enableProfile = param.optBoolean("enableProfile", true)
        val profileListener = if (enableProfile) ProfileEventListener() else null
        val request = Request.Builder()
                .headers(Headers.of(headers))
                .url(url)
                .build()

        // A per-download client derived from the host client, with the progress interceptor, the
        // timeouts, a Stetho network interceptor and the network config applied for DownloadFile.
        val builder = RequestUtils.applyNetworkConfig(ProgressHelper.addProgressInterceptor(host.finContext.okHttpUtil.client
                .newBuilder(), null, object : ProgressListener {
                    // Each download gets its own listener object, so this throttle timestamp is
                    // per call.
                    private var lastProgressTime = 0L

                    override fun onProgress(progress: Long, total: Long, done: Boolean) {
                        // Avoiding excessive communication, intervals less than 200ms are not forwarded unless done
                        if (System.currentTimeMillis() - lastProgressTime < 200 && !done) {
                            return
                        }

                        lastProgressTime = System.currentTimeMillis()
                        // Progress is only sent while the call is registered under taskId. That
                        // excludes calls without a taskId, which are stored under a generated key,
                        // and calls already aborted or finished.
                        if (!requests.containsKey(taskId)) return

                        val map = mutableMapOf<String, Any>("taskId" to taskId).apply {
                            // A total of 0 is treated as 1; with progress 512 of 2048 this gives
                            // 25, and an unknown total of -1 gives a negative value, clamped to 0
                            // as is the reported expected size.
                            val total1 = if (total != 0L) total else 1
                            val progress1 = 100 * progress / total1
                            put("progress", if (progress1 < 0L) 0L else progress1)
                            put("totalBytesWritten", progress)
                            put("totalBytesExpectedToWrite", if (total < 0L) 0L else total)
                        }

                        host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(map), 0, null)
                    }
                })
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(StethoInterceptor()), appConfig, NetWorkAPI.DownloadFile)

        // Certificate checks are relaxed for this client only when the app config asks for it.
        if (appConfig.isIgnoreWebviewCertAuth) {
            builder.ignoreCertAuth()
        }

        if (enableProfile) {
            // profileListener is non-null exactly when enableProfile is true; the client also gets
            // its own pool of at most one idle connection kept for five minutes.
            builder.eventListener(profileListener!!)
            builder.connectionPool(ConnectionPool(1, 5, TimeUnit.MINUTES))
        }

        val call = builder.build().newCall(request)
        // Without a taskId, a random UUID is the key, so the call can still be
        // removed when it ends and cancelled by abortAll.
        val cacheKey = if (!taskId.isNullOrEmpty()) taskId else UUID.randomUUID().toString()
        // Registered before enqueue, because the progress listener drops updates while the key is
        // absent.
        requests[cacheKey] = call

        // The callback gets cacheKey to remove the entry when done and the raw taskId for the
        // events it sends.
        call.enqueue(DownloadCallback(
                callback,
                event,
                cacheKey,
                taskId,
                filePath,
                dirPath,
                enableProfile,
                profileListener,
        ))
    }

    /**
     * The host handler performs the transfer; this method then copies its file into dirPath and
     * reports it the way the network path does, and such downloads never enter requests, so they
     * cannot be aborted here.
     */
    private fun downloadWithHandler(
            handler: IAppletNetWorkRequestHandler,
            finAppInfo: FinAppInfo,
            param: JSONObject,
            callback: ICallback,
            taskId: String,
            filePath: String,
            dirPath: String
    ) {
        handler.getDownloadFileResult(
                finAppInfo,
                param,
                object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                    override fun dispatchResult(delegateResult: DelegateResult, statusCode: Int, path: String?, headers: Map<String, List<String>>?, errMsg: String?) {
                        if (delegateResult != DelegateResult.SUCCESS) {
                            callback.fail(errMsg ?: "")
                            return
                        }

                        if (path.isNullOrEmpty()) {
                            // An empty path from the handler is reported as a failure.
                            callback.fail("downloadFile path is not empty")
                            return
                        }

                        // IOExceptions from resolveTargetFile or the copy, and any other exception
                        // here, become a failure carrying the exception message.
                        try {
                            val file = File(path)
                            if (!file.exists() || !file.isFile) {
                                callback.fail("downloadFile is not exists")
                                return
                            }

                            // One ResponseInfo feeds both the headers event and the final result,
                            // so both report the same header and cookies.
                            val responseInfo = HeaderConverter.convertHeaders(headers ?: mapOf())
                            notifyHeadersReceived(statusCode, responseInfo, taskId)
                            val extension = file.getFileExtension()
                            val tempFilePath = createTempFilePath(extension, filePath)
                            val target = resolveTargetFile(dirPath, tempFilePath)
                            // Overwrite is on, so downloading to the same usr path twice keeps the
                            // latest file.
                            file.copyTo(target, true)
                            val fileUri = resolveFileUri(target, filePath)
                            postDownloadResult(fileUri, statusCode, filePath, null, responseInfo, callback)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            callback.fail(e.message ?: "")
                        }
                    }
                },
                object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
                    // Unlike the network path, progress from the handler is forwarded on the main
                    // thread unthrottled and without checking a taskId.
                    override fun dispatchProgress(progressInfo: Map<String, Any>) {
                        MainThreadHandler.get().post {
                            host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
                        }
                    }
                }
        )
    }

    /**
     * Sent before the body is written and for any status code, so the applet sees headers even if
     * the download later fails.
     */
    private fun notifyHeadersReceived(statusCode: Int, responseInfo: ResponseInfo, taskId: String) {
        val header = responseInfo.header
        val cookies = responseInfo.cookies
        MainThreadHandler.get().post {
            val data = JSONObject()
            data.put("statusCode", statusCode)
            data.put("taskId", taskId)
            data.put("header", header)
            data.put("cookies", cookies)
            host.sendToServiceJSBridge("onTaskHeadersReceived", data.toString(), 0, null)
        }
    }

    /**
     * Callbacks are always invoked from the main thread through this runnable, whichever thread
     * finished the download.
     */
    private fun postDownloadResult(
            tempFilePath: String?,
            statusCode: Int,
            filePath: String,
            profile: Map<String, Any>?,
            responseInfo: ResponseInfo,
            callback: ICallback
    ) {
        MainThreadHandler.get().post(DownloadResultRunnable(
                tempFilePath,
                statusCode,
                responseInfo,
                filePath,
                profile,
                callback,
        ))
    }

    /**
     * Runs on OkHttp threads; key removes the requests entry, taskId labels the events.
     */
    private inner class DownloadCallback(
            private val callback: ICallback,
            private val event: String,
            private val key: String,
            private val taskId: String,
            private val filePath: String,
            private val dirPath: String,
            private val enableProfile: Boolean,
            private val profileListener: ProfileEventListener?,
    ) : Callback {
        /**
         * Also reached when abortTask or abortAll cancels the call, so a cancelled download
         * reports a failure with OkHttp's message.
         */
        override fun onFailure(call: Call, e: IOException) {
            MainThreadHandler.get().post {
                callback.onFail(apiFail(event, e.message ?: ""))
            }
            requests.remove(key)
        }

        /**
         * Any HTTP status, such as 404, is written to disk and reported as success with its
         * statusCode; only I/O errors or a path outside dirPath give a failure.
         */
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            val headers = HeaderConverter.toHeaderMap(response.headers())
            val responseInfo = HeaderConverter.convertHeaders(headers)
            notifyHeadersReceived(statusCode, responseInfo, taskId)
            var output: FileOutputStream? = null
            var inputStream: InputStream? = null
            var destFile: File? = null
            try {
                // The resolved response file name becomes the suffix of the tmp_ name when no
                // filePath is given.
                val fileName = response.resolveFileName()
                val tempFilePath = createTempFilePath(fileName, filePath)
                // resolveTargetFile throws IOException for a path escaping dirPath, which the
                // catch below turns into a null destFile and so a failure.
                val target = resolveTargetFile(dirPath, tempFilePath)
                target.parentFile?.mkdirs()
                inputStream = response.body()!!.byteStream()
                // Copies in 4 KiB chunks until read returns -1 at end of stream.
                val buffer = ByteArray(1024 * 4)
                output = FileOutputStream(target)
                var read: Int
                while (true) {
                    read = inputStream.read(buffer)
                    if (read >= 0) {
                        output.write(buffer, 0, read)
                    } else {
                        break
                    }
                }
                output.flush()
                destFile = target
            } catch (e: IOException) {
                destFile = null
            } finally {
                // Streams and body are closed whether the copy succeeded or threw.
                IOUtils.closeQuietly(inputStream, output)
                response.body()?.close()
            }

            val profile = if (enableProfile && profileListener != null) {
                profileListener.getProfile(host.activity)
            } else {
                null
            }

            // Null when the write failed or the file is gone, which DownloadResultRunnable reports
            // as a failure.
            val fileUri = resolveFileUri(destFile, filePath)
            postDownloadResult(fileUri, statusCode, filePath, profile, responseInfo, callback)
            // Removed after the result is posted; any progress update arriving later is dropped.
            requests.remove(key)
        }
    }

    private class DownloadResultRunnable(
            private val tempFilePath: String?,
            private val statusCode: Int,
            private val responseInfo: ResponseInfo,
            private val filePath: String,
            private val profile: Map<String, Any>?,
            private val callback: ICallback,
    ) : Runnable {
        /**
         * Builds the success JSON from the status, headers, cookies, the file reference and the
         * optional profile.
         */
        override fun run() {
            if (tempFilePath.isNullOrBlank()) {
                callback.onFail()
                return
            }

            try {
                val result = JSONObject()
                result.put("statusCode", statusCode)
                result.put("header", responseInfo.header)
                result.put("cookies", responseInfo.cookies)
                when {
                    filePath.isNotEmpty() -> result.put("filePath", filePath)
                    else -> result.put("tempFilePath", tempFilePath)
                }
                if (profile != null) {
                    result.put("profile", JSONObject(profile))
                }
                callback.onSuccess(result)
            } catch (e: JSONException) {
                // A JSON error is logged and reported as a failure with no message.
                FLog.e(TAG, "downloadFile assemble result exception!")
                callback.onFail()
            }
        }
    }

    private fun createTempFilePath(extension: String, filePath: String): String {
        // tmp_{hash(uuid)}{extension}, or the path below the usr prefix when a filePath is given
        val code = HashUtils.hash(UUID.randomUUID().toString())
        val tempFilePath = "tmp_" + code + extension
        return if (filePath.isNotEmpty()) {
            filePath.substringAfter("finfile://usr/", filePath)
        } else {
            tempFilePath
        }
    }

    /**
     * Both paths are canonicalized so ".." segments and links are resolved before the check;
     * "../x" lands outside base and throws, and an empty relative path equals base and also throws
     * because a separator must follow base.
     */
    private fun resolveTargetFile(dirPath: String, relativePath: String): File {
        val base = File(dirPath).canonicalFile
        val target = File(base, relativePath).canonicalFile
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IOException("permission denied, open $relativePath")
        }
        return target
    }

    private fun resolveFileUri(destFile: File?, filePath: String): String? {
        return when {
            destFile == null || !destFile.exists() -> null
            filePath.isNotEmpty() -> filePath
            else -> "finfile://${destFile.name}"
        }
    }

    /**
     * The handler class is loaded on every call and is used only for the downloadFile event when
     * it declares DownloadFile delegated.
     */
    private fun getDelegatedHandler(event: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = NetWorkRequestLoader.loadHandler(config.netWorkRequestHandlerClass)
        if (event == "downloadFile"
                && handler != null
                && handler.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.DownloadFile)) {
            return handler
        }
        return null
    }

    /**
     * Cancelling makes OkHttp call onFailure, which posts the failure; removing the entry at once
     * also stops further progress events, and an unknown taskId does nothing.
     */
    fun abortTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Cancels every registered network call, including those keyed by a generated UUID; delegated
     * downloads are not in the map and are unaffected.
     */
    fun abortAll() {
        requests.values.forEach { it.cancel() }
        requests.clear()
    }

    companion object {
        private const val TAG = "DownloadModuleHandler"
    }
}
