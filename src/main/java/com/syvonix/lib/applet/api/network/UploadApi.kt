/*
 * Handles the applet's "uploadFile" call. It checks the given path and URL, then sends the file as
 * a multipart POST through OkHttp, or hands the upload to a delegated network handler. Each OkHttp
 * upload is kept in a shared map keyed by task id, so it can be cancelled singly or all at once,
 * and progress events stop once its entry is gone. Results, progress and header events arrive on
 * OkHttp or delegate threads. They are posted to a main-looper Handler before reaching the
 * callback or the JS bridge. Both ways of uploading end in dispatchResponse.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.stetho.StethoInterceptor
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.RequestUtils
import com.syvonix.lib.applet.utils.StreamLoadUtil
import com.syvonix.lib.applet.utils.RefererUtils
import com.syvonix.lib.applet.utils.containsKeyIgnoreCase
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class UploadApi(
        context: Context,
        private val host: Host
) : BaseApi(context) {

    companion object {
        private const val MODULE = "UploadModule"
    }

    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    /**
     * Built on first use from the host's shared client, with 60 s timeouts for connect, read and
     * write; per-call timeouts are derived from it in buildOkHttpClient.
     */
    private val okHttpClient by lazy {
        val config = host.finAppConfig
        host.finContext.okHttpUtil.client.newBuilder().let {
            val timeout = 60000L
            it.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
        }.addInterceptor(StethoInterceptor()).let { RequestUtils.applyNetworkConfig(it, config, NetWorkAPI.UploadFile) }.apply {
            if (config.isIgnoreWebviewCertAuth) ignoreCertAuth()
        }.build()
    }

    /**
     * Running OkHttp calls, keyed by task id or by a random UUID when none was given; entries are
     * added in invoke and removed by cancelTask, onDestroy or UploadCallback when the call ends,
     * partly from OkHttp worker threads.
     */
    internal val requests = ConcurrentHashMap<String, Call>()

    /**
     * Main-looper Handler; callback results and bridge events are posted here so they run on the
     * UI thread in the order posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Exposed so UploadCallback can post FailureRunnable to the same main-thread queue.
     */
    internal val mainHandler: Handler
        get() = handler

    /**
     * Cancelling makes each call fail through UploadCallback.onFailure, which then reports
     * "abort"; clearing the map also stops progress events still in flight.
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        FLog.d(MODULE, "invoke $param")

        val filePath = param.optString("filePath")
        val taskId = param.optString("taskId")
        val name = param.optString("name")
        // A missing filePath or name fails with no message before any path or network work is
        // done.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            callback.onFail()
            return
        }
        val realFilePath = resolveFilePath(filePath)
        if (!isInAppletDirs(realFilePath)) {
            callback.onFail(apiFail(api, "permission denied, open $filePath"))
            return
        }
        val config = host.finAppConfig
        val info = host.finAppInfo
        // A delegated handler takes over from here, so the url, domain and header steps below are
        // skipped for it, and it receives the resolved path.
        val handler = findNetWorkHandler(api, config)
        if (handler != null) {
            startUpload(param, realFilePath, handler, info, taskId, callback)
            return
        }
        val url = param.optString("url")
        val domainChecker = host.finContext.domainChecker
        // Without a domain checker the upload is refused rather than sent unchecked.
        if (domainChecker == null) {
            callback.onFail()
            return
        }
        if (url.isNullOrEmpty()) {
            callback.fail("url is null or nil")
            return
        }
        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(api, "Not a web url($url)"))
            return
        }
        val result = domainChecker.checkUpload(url)
        if (!result.isAllowed()) {
            illegalDomain(callback, api, result)
            return
        }
        val headers = param.optJSONObject("header")
        val formData = param.optJSONObject("formData")
        // A missing or non-numeric timeout reads as 0, which keeps the shared 60 s client.
        val timeout = param.optLong("timeout")
        // Later puts win, so the order sets precedence: first the default User-Agent, then the
        // config's global headers, then the applet's own header. For example, an applet-given
        // User-Agent replaces the default.
        val headerMap = mutableMapOf<String, String>()
        headerMap["User-Agent"] = RequestHandler.getUserAgent()
        headerMap.putAll(config.header ?: mapOf())
        headerMap.putAll(RequestUtils.convertToMap(headers))
        val referer = RefererUtils.getReferer(info)
        // The case-insensitive check keeps an applet-given "referer" from being sent a second time
        // under another spelling.
        if (!headerMap.containsKeyIgnoreCase("Referer") && referer.isNotEmpty()) {
            headerMap["Referer"] = referer
        }
        val headerBuild = Headers.of(headerMap)
        val file = File(realFilePath)
        // Guessed from the file extension, e.g. "a.png" gives image/png; unknown extensions fall
        // back to application/octet-stream.
        val mimeType = URLConnection.guessContentTypeFromName(realFilePath) ?: "application/octet-stream"
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        // Plain form fields go first and the file part last, under the field named by name, with
        // the file's own name as filename.
        for ((key, value) in RequestUtils.convertToMap(formData)) {
            builder.addFormDataPart(key, value)
        }
        builder.addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse(mimeType), file))
        val request = Request.Builder()
                .headers(headerBuild)
                .url(url)
                .post(ProgressRequestBody(builder.build(), object : ProgressListener {
                    // Per-request state holding the time of the last progress event sent; it
                    // starts at 0 so the first callback always reports.
                    private var lastUpdate = 0L

                    override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                        val current = System.currentTimeMillis()
                        // Report at most every 200 ms, but always report completion
                        if ((current - lastUpdate) < 200 && !done) {
                            return
                        }
                        lastUpdate = current
                        // Stops events for tasks that were cancelled or have finished; an upload
                        // without taskId is stored under a UUID, so it never reports progress.
                        if (!requests.containsKey(taskId)) {
                            return
                        }
                        val progress = mutableMapOf<String, Any>()
                        progress.put("taskId", taskId)
                        // Whole percent by integer division, e.g. 512 of 2048 bytes gives 25.
                        progress.put("progress", 100 * bytesWritten / contentLength)
                        progress.put("totalBytesSent", bytesWritten)
                        progress.put("totalBytesExpectedToSend", contentLength)
                        // Qualified because the local handler in invoke, the network delegate,
                        // shadows the main-thread Handler field here.
                        this@UploadApi.handler.post {
                            host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progress), 0, null)
                        }
                    }
                }))
                .build()
        // Chosen per call from the timeout param; see buildOkHttpClient.
        val client = buildOkHttpClient(timeout)
        // A Cookie given in the headers is also set by CookieInterceptor on a client made just for
        // this call; without one the client is used as is.
        val cookie = headerBuild.get("Cookie")
        val fClient = if (cookie.isNullOrEmpty()) {
            client
        } else {
            client.newBuilder().addInterceptor(CookieInterceptor(cookie)).build()
        }
        val call = fClient.newCall(request)
        // Must be the same key that UploadCallback removes and cancelTask looks up; the UUID only
        // keeps uploads without a task id apart in the map.
        val requestId = if (!taskId.isNullOrEmpty()) taskId else UUID.randomUUID().toString()
        // Stored before enqueue so the call can be cancelled, and can report progress, from the
        // moment it starts.
        requests[requestId] = call
        call.enqueue(UploadCallback(this, callback, api, requestId, taskId))
    }

    /**
     * Unknown ids do nothing; removing the entry also silences progress events the call may still
     * emit before it stops.
     */
    fun cancelTask(taskId: String) {
        val call = requests[taskId]
        call?.cancel()
        requests.remove(taskId)
    }

    private fun resolveFilePath(filePath: String): String {
        return when {
            filePath.startsWith("finfile://") -> {
                AbsAppletDirProvider.convertFinFilePath(context, host.appConfig, filePath)
            }
            filePath.startsWith("file:") -> {
                filePath.substring(5)
            }
            else -> {
                if (AppletCache.isStreamLoad(host.appId)) {
                    StreamLoadUtil.getStreamFile(host, filePath).absolutePath
                } else {
                    host.appConfig.getMiniAppSourcePath(context) + filePath
                }
            }
        }
    }

    /** Only the applet's own files (its usr, temp and store folders and its package) are uploaded. */
    private fun isInAppletDirs(path: String): Boolean {
        val config = host.appConfig
        val dirs = listOf(
            AppletUsrDirProvider.createByAppConfig(context, config),
            AppletTempDirProvider.createByAppConfig(context, config),
            AppletStoreDirProvider.createByAppConfig(context, config)
        ).flatMap { it.getDirsForRead() } + File(config.getMiniAppSourcePath(context))
        // Canonical paths resolve ".." and symlinks first, so "usr/../../other" is judged by where
        // it ends up. File.startsWith compares whole path parts, so "/a/bc" is not inside "/a/b".
        val file = File(path).canonicalFile
        return dirs.any { file.startsWith(it.canonicalFile) }
    }

    private fun findNetWorkHandler(api: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        // The handler class comes from the app config; a null result, or one that does not
        // delegate UploadFile, sends the upload down the built-in OkHttp path.
        val netWorkHandler = NetWorkRequestLoader.loadHandler(config.netWorkRequestHandlerClass)
        return if (api == "uploadFile" && netWorkHandler?.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.UploadFile) == true) {
            netWorkHandler
        } else {
            null
        }
    }

    private fun startUpload(param: JSONObject, realFilePath: String, netWorkAPIHandler: IAppletNetWorkRequestHandler, finAppInfo: FinAppInfo, taskId: String, callback: ICallback) {
        // Overwrites filePath in the caller's param so the delegate gets the device path, not the
        // applet path.
        param.put("filePath", realFilePath)
        netWorkAPIHandler.getUploadFileResult(finAppInfo, param, object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(
                result: DelegateResult,
                statusCode: Int,
                data: String?,
                header: Map<String, List<String>>?,
                errorMsg: String?
            ) {
                // Any result other than SUCCESS fails with the delegate's message, or an empty
                // one; fail runs on the delegate's thread and is not posted.
                if (result != DelegateResult.SUCCESS) {
                    callback.fail(errorMsg ?: "")
                    return
                }
                // A missing header map becomes empty so both upload paths reach dispatchResponse
                // the same way.
                val header = header ?: mapOf()
                dispatchResponse(statusCode, data, header, taskId, callback)
            }
        }, object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
            override fun dispatchProgress(progressInfo: Map<String, Any>) {
                // Delegate progress maps go to the bridge as given, with no throttling and no task
                // check.
                handler.post(Runnable {
                    host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
                })
            }

        })
    }

    /**
     * Shared end of both upload paths, called from OkHttp worker threads or delegate threads. Both
     * posts go to the same main-looper Handler, so the applet sees onTaskHeadersReceived before
     * the success callback.
     */
    internal fun dispatchResponse(statusCode: Int, data: String?, header: Map<String, List<String>>, taskId: String, callback: ICallback) {
        try {
            val converted = HeaderConverter.convertHeaders(header)
            val headerResult = converted.header
            val cookie = converted.cookies
            handler.post(Runnable {
                host.sendToServiceJSBridge("onTaskHeadersReceived", JSONObject()
                        .put("statusCode", statusCode)
                        .put("taskId", taskId)
                        .put("header", headerResult)
                        .put("cookies", cookie)
                        .toString(), 0, null)
            })
            val result = JSONObject().put("header", headerResult)
                    .put("cookies", cookie)
                    .put("statusCode", statusCode)
                    .put("data", data ?: "")
            handler.post(SuccessRunnable(callback, result))
        } catch (e: JSONException) {
            FLog.e(MODULE, "uploadFile assemble result exception!")
            handler.post(FailRunnable(callback))
        }
    }

    private fun buildOkHttpClient(timeout: Long): OkHttpClient {
        // For example, a timeout of 30000 builds a client with 30 s limits from the shared one; 0,
        // negative values and exactly 60000 reuse the shared client, which already has 60 s
        // limits.
        return if (timeout > 0 && timeout != 60000L) {
            okHttpClient.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build()
        } else {
            okHttpClient
        }
    }
}

/**
 * Delivers the success result on the thread that runs it, here the main looper.
 */
private class SuccessRunnable(private val callback: ICallback, private val result: JSONObject) : Runnable {
    override fun run() {
        callback.onSuccess(result)
    }
}

/**
 * Failure with no message, used when the result could not be built.
 */
private class FailRunnable(private val callback: ICallback) : Runnable {
    override fun run() {
        callback.onFail()
    }
}

/**
 * An upload that failed or was aborted, answered under its API's name.
 */
internal class FailureRunnable(
    private val uploadCallback: UploadCallback,
    private val e: IOException,
    private val call: Call
) : Runnable {
    override fun run() {
        // A cancelled call, from cancelTask or onDestroy, is reported as "abort" instead of the
        // IOException text.
        val message = if (call.isCanceled) "abort" else e.message
        uploadCallback.callback.onFail(apiFail(uploadCallback.api, message))
    }
}
