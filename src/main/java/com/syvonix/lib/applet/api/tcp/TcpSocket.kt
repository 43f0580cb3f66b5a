/*
 * Opens one outbound TCP connection for an id and reports every outcome through Callback events
 * rather than return values or exceptions. connect checks the port and resolved address, connects,
 * then stays in receive on the calling thread, passing each chunk read to onMessage until the
 * stream ends or fails. send and disconnect run on other threads during that loop; the connected
 * flag decides whether errors and a close event are still reported.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.modules.log.FLog
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

class TcpSocket(
        private val socketId: String,
        private val callback: Callback
) {
    /**
     * Only notifyConnected sets this; disconnect and the end of receive clear it, so a later
     * connect can open a fresh Socket.
     */
    private var connected = false
    private var socket: Socket? = null
    private val forbiddenPorts by lazy {
        intArrayOf(1099, 1433, 1521, 1719, 1720, 1723, 2049, 2375, 3128, 3306, 3389, 3659,
                4045, 5060, 5061, 5432, 5984, 6379, 6000, 6566, 7001, 7002, 8443, 8888, 9200, 9300,
                10051, 10080, 11211, 27017, 27018, 27019)
    }

    fun getSocketId(): String = socketId

    /**
     * Blocks until the connection ends, because on success it runs receive on this thread; timeout
     * is in milliseconds. Codes used: -1 already connected, -4 rejected port or loopback, 1 name
     * not resolved, 2 invalid port, -2 other connect failures.
     */
    fun connect(address: String, port: Int, timeout: Int) {
        if (connected) {
            notifyError("this socket tcp has already connected", -1)
            return
        }
        // Ports up to 1024, the forbidden ports and 8000-8100 are rejected
        if (port <= 1024 || forbiddenPorts.contains(port) || port in 8000..8100) {
            FLog.d(TAG, "connect fail: 禁止的端口")
            notifyError("connect fail: invalid address $address:$port", -4)
            return
        }

        // Resolving first lets the loopback check see the real address, so a host name that
        // resolves to loopback is rejected too.
        val ipAddress = try {
            InetAddress.getByName(address)
        } catch (e: Exception) {
            FLog.d(TAG, "connect fail: 无法解析ip地址")
            notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
            return
        }
        if (ipAddress.isLoopbackAddress) {
            FLog.d(TAG, "connect fail: 回环地址")
            notifyError("connect fail: invalid address $address:$port", -4)
            return
        }

        try {
            val s = Socket()
            s.connect(InetSocketAddress(ipAddress, port), timeout)
            socket = s

            // Matching remote and local host addresses mean a connection to this device's own
            // address; connected is still false here, so the socket is closed directly and
            // onConnect never fires.
            val remoteAddress = s.inetAddress
            val localAddress = s.localAddress
            if (remoteAddress.hostAddress == localAddress.hostAddress) {
                FLog.d(TAG, "connect fail: 禁止与本机IP通信")
                notifyError("connect socket fail: Connection refused", -2)
                closeSocket()
                notifyClosed()
            } else {
                notifyConnected()
                receive(s)
            }
        } catch (e: Exception) {
            // Each failure gives one error and then onClose. For example, port 70000 passes the
            // filters above, InetSocketAddress throws IllegalArgumentException, and the caller
            // gets code 2.
            when (e) {
                is IllegalArgumentException ->
                    notifyError("invalid port \"$port\"", 2)
                is UnknownHostException -> {
                    FLog.d(TAG, "connect fail: 未知Host")
                    notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
                }
                is SocketTimeoutException ->
                    notifyError("connect socket fail: timeout", -2)
                else ->
                    notifyError("connect socket fail: ${e.message}", -2)
            }
            notifyClosed()
        }
    }

    private fun receive(socket: Socket) {
        val remoteAddress = socket.inetAddress.hostAddress
        val remoteFamily = if (socket.inetAddress is Inet4Address) "IPv4" else "IPv6"
        val remote_port = socket.port
        val localAddress = socket.localAddress.hostAddress
        val localFamily = if (socket.localAddress is Inet4Address) "IPv4" else "IPv6"
        val localPort = socket.localPort
        try {
            val inputStream = socket.getInputStream()
            // The buffer is reused, so only the first len bytes are encoded; each read of up to
            // 4096 bytes becomes one onMessage.
            val buf = ByteArray(4096)
            try {
                while (true) {
                    val len = inputStream.read(buf)
                    if (len == -1) {
                        break
                    }
                    val msg = android.util.Base64.encodeToString(buf, 0, len, android.util.Base64.NO_WRAP)
                    val obj = JSONObject()
                            .put("message", msg)
                            .put("remoteInfo", JSONObject()
                                    .put("address", remoteAddress)
                                    .put("port", remote_port)
                                    .put("family", remoteFamily)
                                    .put("size", len))
                            .put("localInfo", JSONObject()
                                    .put("address", localAddress)
                                    .put("port", localPort)
                                    .put("family", localFamily))
                            .put("size", len)
                    callback.onMessage(socketId, obj)
                }
                // Reaching here means read returned -1 because the peer closed, which is reported
                // as an error before the close below.
                notifyError("recv socket fail: remote socket $socketId closed", -2)
            } catch (e: Exception) {
                // After disconnect, connected is already false, so the exception that closing
                // causes in read is not reported.
                if (connected) {
                    notifyError("recv socket fail: ${e.message}", -2)
                }
            }
        } catch (e: Exception) {
            notifyError("recv socket fail: ${e.message}", -2)
        }
        // Only the side that still sees connected true sends onClose, so a local disconnect and
        // the loop ending never both report it.
        if (connected) {
            connected = false
            closeSocket()
            notifyClosed()
        }
    }

    /**
     * A failed write is reported as an error but neither closes the socket nor changes connected.
     */
    fun send(data: ByteArray) {
        if (!connected) {
            notifyError("send socket tcp not call accept or connect", -1)
            return
        }

        try {
            socket?.getOutputStream()?.write(data)
        } catch (e: Exception) {
            notifyError("send socket fail: ${e.message}", -2)
        }
    }

    fun closeSocket() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
    }

    fun disconnect() {
        if (!connected) {
            notifyError("close socket tcp not call bind or connect", -1)
            return
        }
        connected = false
        closeSocket()
        notifyClosed()
    }

    private fun notifyError(msg: String?, code: Int) {
        callback.onError(socketId, msg, code)
    }

    private fun notifyConnected() {
        connected = true
        callback.onConnect(socketId)
    }

    private fun notifyClosed() {
        callback.onClose(socketId)
    }

    interface Callback {
        fun onConnect(socketId: String)
        fun onError(socketId: String, errMsg: String?, errCode: Int)
        fun onMessage(socketId: String, data: JSONObject)
        fun onClose(socketId: String)
    }

    companion object {
        private const val TAG = "TCPSocket"
    }
}
