/*
 * Serves three bridge events that create, close and send on WebSocket connections identified by a
 * caller-given socketId. All of them go through one WebSocketManager, which is created on the
 * first invoke and destroyed in onDestroy only if it exists. Creating a socket checks the URL
 * scheme and the domain checker's socket rule before connecting with headers, protocols, timeout
 * and ping interval. Closing validates the close code and records it, and sending decodes Base64
 * data into binary frames. Manager calls return null on success or an error string that is passed
 * to fail.
 */
package com.syvonix.lib.applet.api.socket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import okio.ByteString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isWebSocketUrl
import com.syvonix.lib.applet.modules.ext.toStringList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.RefererUtils
import org.json.JSONArray
import org.json.JSONObject

class SocketApi(private val host: Host) : BaseApi(host.activity) {

    private lateinit var webSocketManager: WebSocketManager

    override fun apis(): Array<String> {
        return arrayOf(API_CREATE_SOCKET_TASK, API_CLOSE_SOCKET, API_SEND_SOCKET_MESSAGE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event:$event, param:$param")

        // The manager is created here rather than at construction, so close or send calls made
        // before any create still find one.
        if (!::webSocketManager.isInitialized) {
            webSocketManager = WebSocketManager(host)
        }

        when (event) {
            API_CREATE_SOCKET_TASK -> {
                createSocketTask(param, callback)
            }

            API_CLOSE_SOCKET -> {
                closeSocket(param, callback)
            }

            API_SEND_SOCKET_MESSAGE -> {
                sendSocketMessage(param, callback)
            }
        }
    }

    private fun createSocketTask(param: JSONObject, callback: ICallback) {
        val domainChecker = host.finContext.domainChecker
        // Without a domain checker, creation fails with no message and nothing is connected.
        if (domainChecker == null) {
            callback.onFail()
            return
        }

        val url = param.optString("url")
        // A URL with a non-WebSocket scheme is rejected before the domain checker is consulted.
        if (!isWebSocketUrl(url)) {
            illegalDomain(callback, url)
            return
        }

        val result = domainChecker.checkSocket(url)
        if (!result.isAllowed()) {
            illegalDomain(callback, API_CREATE_SOCKET_TASK, result)
            return
        }

        val socketId: String = param.optString("socketId")
        val header: JSONObject = param.optJSONObject("header") ?: JSONObject()
        val referer = RefererUtils.getReferer(host.finAppInfo)
        // put replaces any Referer the caller supplied in header.
        if (referer.isNotEmpty()) {
            header.put("Referer", referer)
        }
        val protocolNode: JSONArray? = param.optJSONArray("protocols")
        // The default is 20000, and negative values are clamped. For example, -5 becomes 0 while 0
        // stays 0.
        val pingInterval: Long = param.optLong("pingInterval", 20000L).let {
            if (it < 0) 0L else it
        }
        // Zero or negative values fall back to the default. For example, 0 or -1 becomes 60000.
        val timeout = param.optLong("timeout", 60000L).let {
            if (it <= 0) 60000L else it
        }

        try {
            val err = webSocketManager.connectSocket(
                socketId,
                url,
                header,
                protocolNode?.toStringList(),
                timeout,
                pingInterval
            )
            if (err == null) {
                callback.onSuccess(null)
            } else {
                callback.fail(err)
            }
        } catch (e: Exception) {
            callback.fail(e.message ?: "")
        }
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        // An omitted code means normal closure. For example, 1001 is rejected while 1000 and 3500
        // pass.
        val code = param.optInt("code", CLOSE_CODE_NORMAL_CLOSURE)
        if (code != CLOSE_CODE_NORMAL_CLOSURE &&
            !(CLOSE_CODE_EXCEPTION_MIN <= code && code <= CLOSE_CODE_EXCEPTION_MAX)
        ) {
            callback.fail("closeSocket:fail wcwss invalid code, the code must be either $CLOSE_CODE_NORMAL_CLOSURE, or between $CLOSE_CODE_EXCEPTION_MIN and $CLOSE_CODE_EXCEPTION_MAX"
            )
            return
        }
        val reason = param.optString("reason")
        val err = webSocketManager.closeSocket(socketId, code, reason)
        if (err == null) {
            // The code and reason are stored only after the manager accepts the close.
            webSocketManager.putSocketBean(socketId, SocketBean(code, reason))
            callback.onSuccess(null)
        } else {
            callback.fail(err)
        }
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        val isBase64 = param.optBoolean("isBase64")

        // With isBase64, data is decoded and sent as one binary frame over all decoded bytes.
        // Otherwise the string is sent unchanged as text.
        val err = if (isBase64) {
            val decoded = Base64.decode(data, Base64.DEFAULT)
            webSocketManager.sendBinary(socketId, ByteString.of(decoded, 0, decoded.size))
        } else {
            webSocketManager.sendText(socketId, data)
        }

        if (err == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(err)
        }
    }

    /**
     * The manager exists only if invoke ran at least once, so the check avoids touching an
     * uninitialized lateinit.
     */
    override fun onDestroy() {
        if (::webSocketManager.isInitialized) {
            webSocketManager.destroy()
        }
    }

    companion object {
        const val TAG = "WebSocketModule"

        const val API_CREATE_SOCKET_TASK = "createSocketTask"
        const val API_CLOSE_SOCKET = "closeSocket"
        const val API_SEND_SOCKET_MESSAGE = "sendSocketMessage"

        /**
         * 1000 is the WebSocket normal-closure code. The range 3000 to 4999 is the part of the
         * code space left to libraries and applications.
         */
        const val CLOSE_CODE_NORMAL_CLOSURE = 1000
        const val CLOSE_CODE_EXCEPTION_MIN = 3000
        const val CLOSE_CODE_EXCEPTION_MAX = 4999
    }

}
