/*
 * Tracks the applet's WebSocket connections by socketId and relays their events to the JS service
 * bridge as JSON strings. connectSocket, closeSocket, sendText and sendBinary look up the
 * WebSocketTask with the matching socketId in an in-memory list, and each returns null on success
 * or an error message. Each task reports back through the Callback methods here, which post
 * onSocketOpen, onSocketMessage, onSocketError or onSocketClose through host. A SocketBean
 * registered for a socketId overrides the code and reason reported on close and suppresses error
 * events for that id until onRemove drops it.
 */
package com.syvonix.lib.applet.api.socket

import okio.ByteString
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal class WebSocketManager(private val host: Host) : WebSocketTask.Callback {

    /**
     * Live tasks, at most one per socketId because connectSocket evicts any earlier one; the list
     * is only created on first access.
     */
    private val webSocketClientsLazy = lazy {
        arrayListOf<WebSocketTask>()
    }
    private val webSocketClients by webSocketClientsLazy
    /**
     * Close code and reason registered from outside through putSocketBean; whether an entry exists
     * also decides if error events are sent.
     */
    private val socketBeans = ConcurrentHashMap<String, SocketBean>()


    fun putSocketBean(socketId: String, bean: SocketBean) {
        socketBeans[socketId] = bean
    }

    private fun getSocketBean(socketId: String): SocketBean {
        // Falls back to code 1000 with an empty reason when nothing is registered.
        return socketBeans[socketId] ?: SocketBean(1000, "")
    }

    private fun hasSocket(socketId: String): Boolean {
        return socketBeans.containsKey(socketId)
    }

    private fun removeSocketBean(socketId: String) {
        socketBeans.remove(socketId)
    }

    fun connectSocket(
        // 请求时候的socketId
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long,
        pingInterval: Long
    ): String? {
        // An earlier task with the same socketId is closed with 1000 and taken out of the list,
        // then reused for the new connection instead of building a fresh task.
        val webSocketTask = webSocketClients.find { it.socketId == socketId }?.let { exist ->
            webSocketClients.remove(exist)
            exist.close(
                1000,
                "close last webSocket(socketId=$socketId) when createSocketTask"
            )
            exist
        } ?: WebSocketTask(host, socketId, this)
        val errMsg = webSocketTask.connect(url, header, protocols, timeout, pingInterval)
        // Only a task whose connect reported no error is tracked, so later sends and closes can
        // find it.
        if (errMsg == null) {
            webSocketClients.add(webSocketTask)
        }
        return errMsg
    }

    fun closeSocket(socketId: String, code: Int, reason: String?): String? {
        val socket = webSocketClients.find { it.socketId == socketId }
        return if (socket != null) {
            // The task leaves the list before closing, so it stays untracked even when close
            // returns false.
            webSocketClients.remove(socket)
            if (!socket.close(code, reason)) {
                "failed to close"
            } else {
                null
            }
        } else {
            "WebSocket with socketId $socketId does not exist"
        }
    }

    fun sendText(socketId: String, data: String): String? {
        val socket = webSocketClients.find { it.socketId == socketId }
        return if (socket != null) {
            if (!socket.sendText(data)) {
                "failed to send"
            } else {
                null
            }
        } else {
            "WebSocket with socketId $socketId does not exist"
        }
    }

    fun sendBinary(socketId: String, data: ByteString): String? {
        val socket = webSocketClients.find { it.socketId == socketId }
        return if (socket != null) {
            if (!socket.sendBinary(data)) {
                "failed to send"
            } else {
                null
            }
        } else {
            "WebSocket with socketId $socketId does not exist"
        }
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        host.sendToServiceJSBridge(
            ON_SOCKET_OPEN, JSONObject().put(SOCKET_ID, socketId).put("header", header).toString()
        )
    }

    override fun onRemove(socketId: String) {
        // Called after the failure has already been reported, so the bean was read first; the
        // removal itself runs on the UI thread.
        host.activity.runOnUiThread {
            removeSocketBean(socketId)
        }
    }

    override fun onMessage(socketId: String, data: String) {
        host.sendToServiceJSBridge(
            ON_SOCKET_MESSAGE, JSONObject().put(SOCKET_ID, socketId).put(DATA, data).toString()
        )
    }

    override fun onMessage(socketId: String, data: ByteString) {
        // Binary frames travel as Base64 text with isBase64 set, so the receiver can tell them
        // from text frames.
        host.sendToServiceJSBridge(
            ON_SOCKET_MESSAGE,
            JSONObject().put(SOCKET_ID, socketId)
                .put(DATA, data.base64())
                .put(IS_BASE64, true)
                .toString()
        )
    }

    override fun onError(socketId: String, errCode: Int, errMsg: String) {
        val result = JSONObject().put(SOCKET_ID, socketId)
            .put("errCode", errCode)
            .put("errMsg", errMsg)
        // Error events are sent only for sockets that have no registered bean.
        if (!hasSocket(socketId)) {
            host.sendToServiceJSBridge(
                ON_SOCKET_ERROR, result.toString()
            )
        }
    }

    override fun onClose(socketId: String, code: Int, reason: String?) {
        val result = JSONObject().put(SOCKET_ID, socketId)
        // A registered bean wins over what the connection reported; for example a bean of 1000
        // replaces a 1006 abnormal closure and its reason.
        if (hasSocket(socketId)) {
            val socketBean = getSocketBean(socketId)
            result.put(CODE, socketBean.code).put(REASON, socketBean.reason)
        } else {
            result.put(CODE, code).put(REASON, reason)
        }
        host.sendToServiceJSBridge(
            ON_SOCKET_CLOSE,
            result.toString()
        )
    }

    fun destroy() {
        // Every tracked task is asked to close with 1000 and the results are ignored before both
        // collections are emptied.
        val it = webSocketClients.iterator()
        while (it.hasNext()) {
            val pair = it.next()
            pair.close(
                1000,
                "applet destroy"
            )
        }
        webSocketClients.clear()
        socketBeans.clear()
    }

    companion object {
        private const val ON_SOCKET_OPEN = "onSocketOpen"
        private const val ON_SOCKET_MESSAGE = "onSocketMessage"
        private const val ON_SOCKET_ERROR = "onSocketError"
        private const val ON_SOCKET_CLOSE = "onSocketClose"
        private const val SOCKET_ID = "socketId"
        private const val DATA = "data"
        private const val IS_BASE64 = "isBase64"
        private const val CODE = "code"
        private const val REASON = "reason"
    }
}
