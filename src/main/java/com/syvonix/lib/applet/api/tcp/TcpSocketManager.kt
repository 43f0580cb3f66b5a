/*
 * Keeps one host's sockets by id and turns their callback events into JSON sent to the host's
 * service bridge as onTCPEvent. Public methods return null on success or an error text; connect
 * and send only queue work, so their outcome arrives later as onConnect, onMessage, onError or
 * onClose events.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.main.host.Host
import java.util.concurrent.Executors
import org.json.JSONObject

class TcpSocketManager(
        private val host: Host
) : TcpSocket.Callback {

    private val tcpSockets by lazy {
        mutableListOf<TcpSocket>()
    }

    /**
     * An id stays taken after closeSocket, because only closeAll removes entries.
     */
    fun createSocket(socketId: String): String? {
        if (tcpSockets.firstOrNull { it.getSocketId() == socketId } == null) {
            tcpSockets.add(TcpSocket(socketId, this))
            return null
        }
        return "TCP Socket with socketId $socketId already exist"
    }

    fun connect(socketId: String, address: String, port: Int, timeout: Int): String? {
        val tcpSocket = tcpSockets.firstOrNull { it.getSocketId() == socketId }
        if (tcpSocket != null) {
            // A pooled thread is used per connect because TcpSocket.connect holds its thread in
            // the receive loop until the connection ends.
            executorService.execute {
                tcpSocket.connect(address, port, timeout)
            }
            return null
        }
        return socketNotExistError(socketId)
    }

    fun sendMessage(socketId: String, data: ByteArray): String? {
        val tcpSocket = tcpSockets.firstOrNull { it.getSocketId() == socketId }
        if (tcpSocket != null) {
            sendExecutorService.execute {
                tcpSocket.send(data)
            }
            return null
        }
        return socketNotExistError(socketId)
    }

    fun closeSocket(socketId: String): String? {
        val tcpSocket = tcpSockets.firstOrNull { it.getSocketId() == socketId }
        if (tcpSocket != null) {
            // Runs on the caller's thread; if the socket was not connected, disconnect sends its
            // own error event while this still returns null.
            tcpSocket.disconnect()
            return null
        }
        return socketNotExistError(socketId)
    }

    fun closeAll() {
        // closeSocket leaves each socket's connected flag set, so a running receive loop still
        // reports an error and onClose after this.
        tcpSockets.forEach { t -> t.closeSocket() }
        tcpSockets.clear()
    }

    override fun onConnect(socketId: String) {
        val event = JSONObject()
                .put("type", "onConnect")
                .put("socketId", socketId)
                .toString()
        host.sendToServiceJSBridge("onTCPEvent", event, 0)
    }

    /**
     * data goes in as payload, so the event carries the base64 message plus remoteInfo and
     * localInfo.
     */
    override fun onMessage(socketId: String, data: JSONObject) {
        val event = JSONObject()
                .put("type", "onMessage")
                .put("socketId", socketId)
                .put("payload", data)
                .toString()
        host.sendToServiceJSBridge("onTCPEvent", event, 0)
    }

    override fun onClose(socketId: String) {
        val event = JSONObject()
                .put("type", "onClose")
                .put("socketId", socketId)
                .toString()
        host.sendToServiceJSBridge("onTCPEvent", event, 0)
    }

    override fun onError(socketId: String, errMsg: String?, errCode: Int) {
        val event = JSONObject()
                .put("type", "onError")
                .put("socketId", socketId)
                .put("payload", JSONObject()
                        .put("errMsg", errMsg ?: "")
                        .put("errCode", errCode))
                .toString()
        host.sendToServiceJSBridge("onTCPEvent", event, 0)
    }

    companion object {
        /**
         * These live in the companion object, so every manager shares the same pools.
         */
        private val executorService by lazy {
            Executors.newCachedThreadPool()
        }

        /**
         * Runs sends one at a time, in the order they were queued.
         */
        private val sendExecutorService by lazy {
            Executors.newSingleThreadExecutor()
        }
    }

    private fun socketNotExistError(socketId: String): String {
        return "TCP Socket with socketId $socketId does not exist"
    }
}
