/*
 * Sends HTTP requests for applets with OkHttp and returns each result as JSON through an ICallback
 * on the main thread. request() either hands the call to a configured delegate handler or checks
 * the URL's domain, merges headers, builds the request and picks a client. It then runs the call,
 * either in the background or synchronously when a socket factory is supplied. Responses pass
 * through sendResponse, which also posts a header event to the service JS bridge, and chunked data
 * is forwarded through sendTaskChunk. Running calls are tracked by task id in a concurrent map so
 * that cancelTask and cancelAll can stop them.
 */
package com.syvonix.lib.applet.api.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.stetho.StethoInterceptor
import com.syvonix.lib.applet.utils.ProgressHelper
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.RefererUtils
import com.syvonix.lib.applet.utils.RequestUtils
import com.syvonix.lib.applet.utils.containsKeyIgnoreCase
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

/**
 * Created per Host and reads that host's config, app info, domain checker and activity on every
 * request.
 */
class RequestHandler(private val host: Host) {

    /**
     * Built on first use from the shared client, with 60-second timeouts, a Stetho interceptor,
     * the config's network settings and, when the config asks, certificate checks turned off;
     * every per-request client is derived from it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val finAppConfig = host.finAppConfig
        with(finAppConfig) {
            host.finContext.okHttpUtil.client.newBuilder().apply {
                val unit = TimeUnit.MILLISECONDS
                connectTimeout(60000, unit)
                readTimeout(60000, unit)
                writeTimeout(60000, unit)
                addInterceptor(StethoInterceptor())
            }.let { RequestUtils.applyNetworkConfig(it, finAppConfig, NetWorkAPI.Request) }.apply {
                if (isIgnoreWebviewCertAuth) {
                    ignoreCertAuth()
                }
            }.build()
        }
    }

    /**
     * All ICallback results are posted here, so callers get them on the main thread whichever
     * thread finished the call.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Keyed by taskId, or by a random UUID when none is given; entries are removed on success,
     * failure or cancel, and OkHttp callback threads and callers may touch the map at once.
     */
    private val requests: MutableMap<String, Call> = ConcurrentHashMap()

    fun request(
        event: String,
        param: JSONObject,
        callback: ICallback,
        factory: SocketFactory? = null
    ) {
        /** The call failed or was aborted. */
        class FailureTask(private val e: IOException, private val call: Call) : Runnable {
            /**
             * A cancelled call reports the fixed text "abort", so JS can tell cancellation apart
             * from a network error, whose message may be empty.
             */
            override fun run() {
                callback.fail(if (call.isCanceled) "abort" else e.message.orEmpty())
            }
        }

        /** The response could not be read. */
        class ResponseErrorTask(private val e: Exception) : Runnable {
            override fun run() {
                callback.fail(e.message.orEmpty())
            }
        }

        try {
            val finAppConfig = host.finAppConfig
            val finAppInfo = host.finAppInfo
            // Only the first element of __nativeBuffers__ is used, and only when its key is "data"
            // and its base64 is not blank; any other case yields null and the string "data"
            // parameter is used instead.
            val byteArray = param.optJSONArray("__nativeBuffers__").let decode@{
                if (it == null || it.length() <= 0) {
                    return@decode null
                }

                val json = it.optJSONObject(0) ?: return@decode null
                val key = json.optString("key")
                val base64 = json.optString("base64")
                if (key == "data" && base64.isNotBlank()) {
                    Base64.decode(base64, Base64.NO_WRAP)
                } else {
                    null
                }
            }
            val delegatedHandler = findDelegatedHandler(event, finAppConfig)
            if (delegatedHandler != null) {
                // The delegate only receives JSON, so the decoded bytes are turned back into a
                // UTF-8 string under arrayBufferData.
                byteArray?.let { param.put("arrayBufferData", String(it)) }
                dispatchDelegated(delegatedHandler, finAppInfo, param, callback)
                return
            }
            val url = param.optString("url")

            // With no domain checker configured, the request is refused through onFail and never
            // sent.
            val checkResult = host.finContext.domainChecker?.checkRequest(url) ?: run {
                callback.onFail()
                return
            }

            if (!checkResult.isAllowed()) {
                illegalDomain(callback, event, checkResult)
                return
            }

            val headers = param.optJSONObject("header")
            val dataStr = param.optString("data")
            val responseType = param.optString("responseType")
            val defaultUA = getUserAgent()
            // Later puts win: the default User-Agent is replaced by a config header, and a config
            // header by the caller's header. Map keys are case-sensitive, so a caller "user-agent"
            // is kept next to the default rather than replacing it.
            val header = mutableMapOf("User-Agent" to defaultUA).apply {
                putAll(finAppConfig.header ?: emptyMap())
                putAll(RequestUtils.convertToMap(headers))
            }

            val refererInfo = RefererUtils.getReferer(finAppInfo)

            // Referer is added only when no header of that name exists in any letter case and the
            // app info yields a non-empty value.
            if (!header.containsKeyIgnoreCase("Referer") && refererInfo.isNotEmpty()) {
                header["Referer"] = refererInfo
            }

            val okHttpHeaders = Headers.of(header)

            val okHttpRequest = Request.Builder().headers(okHttpHeaders)

            val method = param.optString("method")
            val taskId = param.optString("taskId")
            val timeOut = param.optLong("timeout")
            val enableChunked = param.optBoolean("enableChunked")
            val enableProfile = param.optBoolean("enableProfile", true)

            var requestProfileListener: ProfileEventListener? = null
            if (enableProfile) {
                requestProfileListener = ProfileEventListener()
            }

            // The comparison is case-sensitive, so only an empty method or exact "GET" takes the
            // bodiless path; every other string builds a body.
            var requestMethod = "GET"

            if (method.isNotEmpty()) {
                requestMethod = method
            }
            if (requestMethod == "GET") {
                okHttpRequest.url(url).get()
            } else {

                // Only the lowercase "content-type" key of the caller's header is read. With a
                // header object but no such key, application/json is used; with no header object
                // at all, the media type stays null.
                val contentType = headers?.optString("content-type", "application/json")
                var mediaType: MediaType? = null
                if (!contentType.isNullOrEmpty()) {
                    mediaType = MediaType.parse(contentType)
                }
                var responseBody: RequestBody
                val charset = mediaType?.charset()
                // Text data is encoded in the media type's charset, or UTF-8 when none is
                // declared; a decoded binary buffer is sent as-is with no media type.
                if (byteArray == null) {
                    val charsets = charset ?: Charsets.UTF_8
                    responseBody = RequestBody.create(mediaType, dataStr.toByteArray(charsets))
                } else {
                    responseBody = RequestBody.create(null, byteArray)
                }
                val builder = okHttpRequest.url(url)
                // HEAD is matched case-insensitively and sends no body, so the body built above is
                // dropped.
                if (requestMethod.equals("head", true)) {
                    builder.head()
                } else {
                    builder.method(requestMethod, responseBody)
                }
            }

            val httpRequest = okHttpRequest.build()
            // The builder is created only when a socket factory, cookie, chunking or profiling
            // needs it, so plain requests reuse the timeout client unchanged.
            var client = getClientWithTimeout(timeOut)
            var builder: OkHttpClient.Builder? = null
            factory?.let { sFactory ->
                builder = client.newBuilder().apply {
                    socketFactory(sFactory)
                }
            }

            val cookie = okHttpHeaders["Cookie"]
            if (!cookie.isNullOrEmpty()) {
                if (builder == null) {
                    builder = client.newBuilder()
                }
                // The interceptor is appended after those copied from the base client and
                // re-applies the caller's Cookie, overriding any Cookie set by earlier
                // interceptors.
                builder!!.addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()
                        val headerCookie = okHttpHeaders["Cookie"]!!
                        return chain.proceed(
                            request.newBuilder()
                                .header("Cookie", headerCookie)
                                .build()
                        )
                    }
                })
            }

            if (enableChunked) {
                if (builder == null) {
                    builder = client.newBuilder()
                }
                // Each progress callback's bytes are pushed to JS as a task chunk, and
                // sendResponse later leaves the final data empty.
                ProgressHelper.addProgressInterceptor(builder!!, null, object : ProgressListener {
                    override fun onProgress(bytes: ByteArray?, downloadSpeed: Long, isLastChunk: Boolean) {
                        sendTaskChunk(taskId, bytes, isLastChunk)
                    }

                })
            }

            if (enableProfile) {
                if (builder == null) {
                    builder = client.newBuilder()
                }
                builder!!.apply {
                    eventListener(requestProfileListener!!)
                    // A fresh pool of one idle connection kept for five minutes means this call
                    // never borrows a pooled connection from the shared client.
                    connectionPool(ConnectionPool(1, 5, TimeUnit.MINUTES))
                }
            }

            if (builder != null) {
                client = builder!!.build()
            }

            val call = client.newCall(httpRequest)
            var key = taskId
            if (key.isEmpty()) {
                key = UUID.randomUUID().toString()
            }
            requests[key] = call
            val responseCallback = object : Callback {
                // Failure is reported on the main thread, while the entry is removed right away on
                // the OkHttp thread.
                override fun onFailure(call: Call, e: IOException) {
                    handler.post(FailureTask(e, call))
                    requests.remove(key)
                }

                override fun onResponse(call: Call, response: Response) {
                    FLog.d("RequestModuleHandler", "onResponse start")
                    try {
                        val code = response.code()
                        // The whole body is read into memory here; the size limit is applied
                        // afterwards in sendResponse.
                        val resBody = response.body()?.bytes()
                        val headers = HeaderConverter.toHeaderMap(response.headers())

                        var profileData: Map<String, Any>? = null
                        if (enableProfile) {
                            profileData =
                                requestProfileListener?.getProfile(host.activity)
                        }

                        sendResponse(code, resBody, headers, responseType, profileData, taskId, enableChunked, callback)

                    } catch (e: Exception) {
                        FLog.e("RequestModuleHandler", "onResponse : ${e.localizedMessage}")
                        // Any error while reading or converting the response becomes a fail on the
                        // main thread, and the map entry is still removed below.
                        handler.post(ResponseErrorTask(e))
                    }
                    requests.remove(key)
                }
            }

            // With a socket factory, the call runs synchronously and blocks the calling thread; it
            // then goes through the same callback object, so results are still posted to the main
            // thread.
            factory?.let { factory ->
                try {
                    val response = call.execute()
                    responseCallback.onResponse(call, response)
                } catch (e: IOException) {
                    responseCallback.onFailure(call, e)
                }
            } ?: run {
                call.enqueue(responseCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    fun findDelegatedHandler(
        event: String,
        finAppConfig: FinAppConfig
    ): IAppletNetWorkRequestHandler? {
        // The loader may return null; a handler is used only for the "request" event and only if
        // it delegates the Request API.
        return NetWorkRequestLoader
            .loadHandler(finAppConfig.netWorkRequestHandlerClass)
            ?.takeIf { event == "request" && it.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.Request) }
    }

    /**
     * Delegated results go through the same sendResponse path but with no profile data; a
     * non-success result fails with the delegate's message, or an empty string when it gives none.
     */
    private fun dispatchDelegated(
        delegatedHandler: IAppletNetWorkRequestHandler,
        finAppInfo: FinAppInfo,
        param: JSONObject,
        callback: ICallback
    ) {
        val responseType = param.optString("responseType")
        val taskId = param.optString("taskId")
        val enableChunked = param.optBoolean("enableChunked")
        return delegatedHandler.getRequestResult(
            finAppInfo,
            param,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    delegateResult: DelegateResult,
                    code: Int,
                    body: String?,
                    headers: Map<String, List<String>>?,
                    message: String?
                ) {
                    if (delegateResult == DelegateResult.SUCCESS) {
                        sendResponse(
                            code,
                            body?.toByteArray(),
                            headers ?: emptyMap(),
                            responseType,
                            null,
                            taskId,
                            enableChunked,
                            callback
                        )
                    } else {
                        callback.fail(message ?: "")
                    }
                }
            },
            object : IAppletNetWorkRequestHandler.ChunkedDispatchCallback {
                override fun dispatchChunked(data: ByteArray?, isLastChunk: Boolean) {
                    sendTaskChunk(taskId, data, isLastChunk)
                }
            })
    }

    private fun sendTaskChunk(taskId: String, data: ByteArray?, isLastChunk: Boolean) {
        val chunk = JSONObject()
            .put("taskId", taskId)
        // Bytes are sent as list text, so {72, 105} becomes "[72, 105]"; the last chunk carries
        // only the flag, even when bytes were passed with it.
        if (data != null && !isLastChunk) {
            chunk.put("data", data.contentToString())
        }
        if (isLastChunk) {
            chunk.put("isLastChunk", true)
        }
        host.sendToServiceJSBridge("onTaskChunkReceived", chunk.toString(), 0, null)
    }

    private fun sendResponse(
        code: Int, resBody: ByteArray?, headers: Map<String, List<String>>,
        responseType: String?, profileData: Map<String, Any>?,
        taskId: String, enableChunked: Boolean, callback: ICallback
    ) {
        try {
            val resData = JSONObject()
            resData.put("statusCode", code)

            val body: String = resBody?.let {
                // The size is in mebibytes and the test is strict: a body of 7,340,032 bytes is
                // 7.0 and fails unless chunked, while exactly 6.0 passes.
                val bodySizeInM = it.size / (1024.0 * 1024)
                if (bodySizeInM > 6 && !enableChunked) {
                    FLog.d(
                        "RequestModuleHandler",
                        "request data size : ${bodySizeInM} mb"
                    )
                    handler.post {
                        callback.fail("The data is too large, please enable chunked download. set enableChunked = true and receive data on 'onChunkReceived' callback")
                    }
                    return
                }

                // When chunked, the data already went out through chunk events, so the final
                // response holds an empty body.
                if (enableChunked) {
                    ""
                } else {
                    // arraybuffer returns list text such as "[72, 105]"; any other type decodes
                    // the bytes as UTF-8, giving "Hi".
                    when (responseType) {
                        "arraybuffer" -> {
                            it.contentToString()
                        }
                        else -> {
                            String(it)
                        }
                    }
                }
            } ?: ""
            FLog.d("RequestModuleHandler", "request data length : ${body.length}")
            resData.put("data", body)

            if (profileData != null) {
                // The unchecked cast lets the profile map go into JSONObject's map constructor.
                val profile = JSONObject(profileData as Map<Any?, Any?>)
                resData.put("profile", profile)
            }
            val headerResult = HeaderConverter.convertHeaders(headers)
            val headerJson = headerResult.header
            val cookies = headerResult.cookies

            // Handler runs posts in order, so JS gets onTaskHeadersReceived before the success
            // callback posted at the end of this method.
            handler.post {
                val resp = JSONObject()
                    .put("statusCode", code)
                    .put("taskId", taskId)
                    .put("header", headerJson)
                    .put(
                        "cookies", cookies
                    )
                host.sendToServiceJSBridge("onTaskHeadersReceived", resp.toString(), 0, null)
            }

            resData.put("cookies", cookies)
            resData.put("header", headerJson)
            handler.post(ResponseTask(callback, resData))
        } catch (e: JSONException) {
            handler.post(ErrorTask(e, callback))
        }
    }

    /**
     * Only a positive timeout other than 60000 builds a new client: for example, 5000 sets the
     * connect, read and write timeouts to 5 s each, while 0, negative values or 60000 reuse the
     * base client.
     */
    private fun getClientWithTimeout(timeOut: Long): OkHttpClient {
        var client: OkHttpClient
        if (timeOut > 0 && timeOut != 60000L) {
            val unit = TimeUnit.MILLISECONDS
            client = okHttpClient.newBuilder()
                .connectTimeout(timeOut, unit)
                .readTimeout(timeOut, unit)
                .writeTimeout(timeOut, unit)
                .build()
        } else {
            client = okHttpClient
        }
        return client
    }

    /**
     * Cancelling an enqueued call makes OkHttp report a failure, which FailureTask turns into
     * "abort"; the entry is also removed here in case no callback arrives.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun cancelAll() {
        // Every tracked call is cancelled before the map is cleared, so each one still in flight
        // fails with "abort".
        requests.forEach { (_, call) ->
            call.cancel()
        }
        requests.clear()
    }

    /**
     * Runs on the main thread to deliver the assembled response JSON.
     */
    private class ResponseTask(private val callback: ICallback, private val data: JSONObject) : Runnable {
        override fun run() {
            callback.onSuccess(data)
        }
    }

    /**
     * Reports a JSON building error from sendResponse with its message, or an empty string.
     */
    private class ErrorTask(private val e: Exception, private val callback: ICallback) : Runnable {
        override fun run() {
            callback.fail(e.message.orEmpty())
        }
    }

    companion object {
        /**
         * Built from the device's Android release, brand and model inside a fixed browser-style
         * template; a caller's or the config's User-Agent overrides it.
         */
        fun getUserAgent(): String {
            return "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL}" +
                ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
        }
    }
}
