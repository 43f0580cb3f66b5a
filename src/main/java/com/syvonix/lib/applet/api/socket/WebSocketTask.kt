/*
 * Wraps one OkHttp WebSocket for a single socketId and forwards its events to a Callback. connect
 * derives a per-call client from a lazily built base client, builds the upgrade request with
 * optional headers and subprotocols, and starts the connection asynchronously, so its null result
 * only means the attempt was started. Listener events are logged and passed on; failures are first
 * mapped by ErrorMapper to a code and message, reported as a close for 1006 or as an error for
 * 1004, and then followed by onRemove. close, sendText and sendBinary act on the WebSocket created
 * by the latest connect.
 */
package com.syvonix.lib.applet.api.socket

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.store.DomainHostnameVerifier
import com.syvonix.lib.applet.utils.RequestUtils
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

internal class WebSocketTask(host: Host, val socketId: String, private val callback: Callback) {
    /**
     * Base client with 100-second timeouts, the host's hostname verifier and sslSocketCompat;
     * ignoreCertAuth is added only when the host config's isIgnoreWebviewCertAuth flag is set.
     */
    private val okHttpClientLazy = lazy {
        OkHttpClient.Builder()
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .connectTimeout(100, TimeUnit.SECONDS)
            .sslSocketCompat()
            .hostnameVerifier(DomainHostnameVerifier(host))
            .apply {
                if (host.finAppConfig.isIgnoreWebviewCertAuth) {
                    ignoreCertAuth()
                }
            }.build()
    }
    private val okHttpClient by okHttpClientLazy
    private var webSocket: WebSocket? = null

    fun connect(
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long,
        pingInterval: Long
    ): String? {
        // newBuilder starts from the base client's setup, so per-call timeouts and ping interval
        // do not change it for other connections.
        val client = okHttpClient.run {
            val builder = newBuilder()
            // A positive timeout in milliseconds replaces all three 100-second timeouts, e.g. 5000
            // gives 5 s each; zero or negative keeps the defaults.
            if (timeout > 0) {
                builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                builder.writeTimeout(timeout, TimeUnit.MILLISECONDS)
                builder.readTimeout(timeout, TimeUnit.MILLISECONDS)
            }
            // Zero is passed on and, in OkHttp, turns pings off; negative values leave the base
            // client's interval in place.
            if (pingInterval >= 0) {
                builder.pingInterval(pingInterval, TimeUnit.MILLISECONDS)
            }
            builder.build()
        }
        val request = Request.Builder()
            .url(url)
            .apply {
                if (header != null) {
                    headers(Headers.of(RequestUtils.convertToMap(header)))
                }
                if (protocols != null) {
                    // Blank entries are dropped and the rest joined with ", ", e.g. ["chat", " ",
                    // "v2"] becomes "chat, v2"; if none remain no header is added.
                    val subProtocolValue = protocols
                        .mapNotNull { if (it.isBlank()) null else it }
                        .let { if (it.isEmpty()) null else it.joinToString() }
                    if (subProtocolValue != null) {
                        // header() replaces any Sec-WebSocket-Protocol value that came in through
                        // the caller's header object.
                        header(HEADER_KEY_SEC_WEBSOCKET_PROTOCOL, subProtocolValue)
                    }
                }
            }
            .build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.d(TAG, "onOpen response=$response")
                val responseHeader = JSONObject()
                response.headers().apply {
                    // Repeated header names keep only their last value, since JSONObject.put
                    // overwrites.
                    for (i in 0 until size()) {
                        responseHeader.put(name(i), value(i))
                    }
                }
                callback.onOpen(socketId, responseHeader)
            }

            // Only logged; the callback hears of the close from onClosed or onFailure.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.d(TAG, "onClosing code=$code, reason=$reason")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.d(TAG, "onMessage text=$text")
                callback.onMessage(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.d(TAG, "onMessage bytes=$bytes")
                callback.onMessage(socketId, bytes)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.d(TAG, "onClosed code=$code, reason=$reason")
                callback.onClose(socketId, code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.d(TAG, "onFailure error=$t, response=$response")
                val error = errorMapper.mapError(t)
                // Mapped errors with a close code such as 1006 surface as closes, while 1004
                // connection errors surface as errors; e.g. a "Connection reset" SocketException
                // yields onClose(1006, "").
                if (error.errCode != ERR_CODE_ERROR) {
                    callback.onClose(socketId, error.errCode, error.errMsg)
                } else {
                    callback.onError(socketId, error.errCode, error.errMsg)
                }
                // Runs on every failure, after the close or error callback, so the receiver can
                // drop its state for this socketId.
                callback.onRemove(socketId)
                FLog.d(TAG, "onFailure error= $error")
            }
        })
        return null
    }

    fun close(code: Int, reason: String?): Boolean {
        // Returns false when connect has not yet created a socket, otherwise whatever OkHttp's
        // close returns.
        return webSocket?.close(code, reason) == true
    }

    fun sendText(data: String): Boolean {
        // False when no socket exists yet or OkHttp refuses to queue the message.
        return webSocket?.send(data) == true
    }

    fun sendBinary(data: ByteString): Boolean {
        return webSocket?.send(data) == true
    }

    /**
     * Turns a connection Throwable into one of the shared ErrorInfo constants.
     */
    private class ErrorMapper {

        /**
         * Value object compared by code, message and description; hashCode combines the same three
         * fields with the usual multiplier of 31.
         */
        class ErrorInfo(
            /**
             * 错误码
             */
            val errCode: Int,
            /**
             * 错误信息
             */
            val errMsg: String,
            /**
             * 描述
             */
            val desc: String
        ) {
            override fun toString(): String {
                return "WebSocketErr(errCode=$errCode, errMsg=$errMsg, desc=$desc)"
            }

            override fun equals(other: Any?): Boolean {
                return this === other || other is ErrorInfo
                        && errCode == other.errCode
                        && errMsg == other.errMsg
                        && desc == other.desc
            }

            override fun hashCode(): Int {
                var result = errCode
                result = 31 * result + errMsg.hashCode()
                result = 31 * result + desc.hashCode()
                return result
            }
        }

        fun mapError(t: Throwable): ErrorInfo {
            // ConnectException has to be tested before SocketException because it is a subclass of
            // it; any throwable matching no branch is treated as an abnormal closure with code
            // 1006.
            val errInfo = when (t) {
                is ConnectException -> {
                    // Only the cause's message is checked, so a ConnectException without such a
                    // cause counts as an invalid address.
                    if (t.cause?.message?.contains("No route to host") == true) {
                        noRouteError
                    } else {
                        invalidAddressError
                    }
                }
                is SocketTimeoutException ->
                    timeoutError

                is SSLException ->
                    tlsError
                is SocketException -> if (t.message?.contains("Connection reset") == true) {
                    serverClosedError
                } else {
                    abnormalClosureError
                }
                else -> abnormalClosureError
            }
            return errInfo
        }
    }

    /**
     * Receives the events of a socket, each tagged with its socketId; WebSocketManager implements
     * it.
     */
    interface Callback {
        fun onOpen(socketId: String, header: JSONObject)
        fun onMessage(socketId: String, data: String)
        fun onMessage(socketId: String, data: ByteString)
        fun onError(socketId: String, errCode: Int, errMsg: String)
        fun onClose(socketId: String, code: Int, reason: String?)
        fun onRemove(socketId: String)
    }

    companion object {
        private const val TAG = "WebSocketClient"

        /**
         * One mapper with no state, shared by all tasks.
         */
        private val errorMapper = ErrorMapper()

        // Code of the errors raised while opening the connection; these are reported through onError
        private const val ERR_CODE_ERROR = 1004

        private val invalidAddressError = ErrorMapper.ErrorInfo(
            ERR_CODE_ERROR,
            "open fail:_code:22_msg:Invalid argument",
            "连接异常-IP格式错误"
        )

        private val noRouteError = ErrorMapper.ErrorInfo(
            ERR_CODE_ERROR,
            "open fail: _code:113,_msg:No route to host",
            "连接异常-IP格式正确，但是IP无效"
        )

        private val timeoutError = ErrorMapper.ErrorInfo(
            ERR_CODE_ERROR,
            "open fail:_code:23,_msg:The total timed out",
            "连接异常-超时(IP对,端口错)"
        )

        private val tlsError = ErrorMapper.ErrorInfo(
            ERR_CODE_ERROR,
            "open fail: _code:8,_msg:TLS handshake failed",
            "连接异常-SSL证书错误，wss格式不支持"
        )

        /**
         * Both 1006 entries make these failures surface through onClose rather than onError.
         */
        private val serverClosedError = ErrorMapper.ErrorInfo(
            1006,
            "",
            "连接异常-服务器断连"
        )

        private val abnormalClosureError = ErrorMapper.ErrorInfo(
            1006,
            "abnormal closure",
            "连接异常"
        )

        private const val HEADER_KEY_SEC_WEBSOCKET_PROTOCOL = "Sec-WebSocket-Protocol"
    }

}
