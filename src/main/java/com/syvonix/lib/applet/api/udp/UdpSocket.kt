/*
 * Wraps one DatagramSocket together with a background thread that blocks in receive and reports
 * each datagram through Callback.onMessage as Base64 text, together with the sender's address,
 * address family and port. bind opens the socket and starts the thread, send writes through
 * whatever socket bind opened, and close stops the loop by clearing running and closing the
 * socket. The caller's thread and the receive thread share socket, running and localPort, and of
 * these only localPort is volatile. A read failure on a live socket is reported through
 * Callback.onError and then closes the socket.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

internal class UdpSocket(val socketId: String, private val callback: Callback) {

    private var socket: DatagramSocket? = null
    private var receiveThread: Thread? = null
    private var running = false
    @Volatile
    private var localPort: Int? = null
    /**
     * One 1024-byte buffer is reused for every receive, so a longer datagram is cut to its first
     * 1024 bytes.
     */
    private val receiveBuffer: ByteArray by lazy { ByteArray(1024) }
    private val datagramPacket: DatagramPacket by lazy {
        DatagramPacket(receiveBuffer, receiveBuffer.size)
    }

    private fun receiveLoop() {
        // The socket is read once, so a thread started for an earlier socket keeps using that
        // socket after a rebind replaces the field.
        val currentSocket = socket
        while (running) {
            try {
                currentSocket?.receive(datagramPacket)
            } catch (e: Exception) {
                // A closed socket makes receive throw; treating that as a quiet exit is how close
                // and rebind end the thread without reporting an error.
                if (currentSocket == null || currentSocket.isClosed) {
                    return
                }
                e.printStackTrace()
                callback.onError(e.message ?: "")
                // Only the current socket is torn down, so an old thread failing late cannot close
                // a socket bound later.
                if (currentSocket === socket) {
                    close()
                }
                return
            }
            val length = datagramPacket.length
            val message = Base64.encodeToString(datagramPacket.data, 0, length, Base64.NO_WRAP)
            FLog.d(TAG, "receiveMessage message : $message")
            val inetAddress = datagramPacket.address
            val address = inetAddress.hostAddress
            val family = if (inetAddress is Inet6Address) "IPv6" else "IPv4"
            val port = datagramPacket.port
            callback.onMessage(socketId, address, family, port, length, message)
            // receive shrinks the packet length to the size just read; without this reset a
            // 10-byte datagram would cap every later read at 10 bytes.
            datagramPacket.length = receiveBuffer.size
        }
    }

    private fun startReceiveThread() {
        val thread = Thread {
            receiveLoop()
        }
        // The flag must be set before the thread starts, or the loop may exit at once.
        running = true
        thread.start()
        receiveThread = thread
    }

    /**
     * Returns the bound port and any SocketException text. With a null port an existing binding is
     * reused, so calling bind(null) twice gives the same port and no error. With an explicit port
     * a socket bound elsewhere is closed first.
     */
    fun bind(port: Int?): Pair<Int?, String?> {
        var error: SocketException? = null
        if (port == null) {
            if (localPort == null) {
                try {
                    val datagramSocket = DatagramSocket()
                    socket = datagramSocket
                    localPort = datagramSocket.localPort
                    startReceiveThread()
                } catch (e: SocketException) {
                    error = e
                    e.printStackTrace()
                }
            }
        } else {
            if (localPort != null && port != localPort) {
                close()
            }
            try {
                val datagramSocket = DatagramSocket(port)
                socket = datagramSocket
                localPort = datagramSocket.localPort
                startReceiveThread()
            } catch (e: SocketException) {
                error = e
                e.printStackTrace()
            }
        }
        return Pair(localPort, error?.localizedMessage)
    }

    fun close() {
        // Interrupting does not unblock DatagramSocket.receive; closing the socket below is what
        // makes a blocked receive throw and end the loop.
        running = false
        try {
            receiveThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket?.close()
        // Clearing localPort lets the next bind(null) open a fresh socket instead of reporting the
        // old port.
        localPort = null
    }

    /**
     * Returns null on success, otherwise the exception message or an empty string. It runs on the
     * caller's thread, including any name lookup done by getByName.
     */
    fun send(
        address: String,
        port: Int,
        message: ByteArray,
        offset: Int,
        length: Int
    ): String? {
        FLog.d(
            TAG,
            "sendMessage : $address, $port, $message, $offset, $length"
        )
        return try {
            val inetAddress = InetAddress.getByName(address)
            val datagramPacket =
                DatagramPacket(message, offset, length, inetAddress, port)
            (socket ?: throw SocketException("Socket is not bound")).send(datagramPacket)
            if (FLog.isEnableLog()) {
                FLog.d(
                    TAG,
                    "sendMessage succeed : ${String(message)}, $address, $port"
                )
            }
            null
        } catch (e: Exception) {
            if (FLog.isEnableLog()) {
                FLog.d(
                    TAG,
                    "sendMessage failed : ${String(message)}, $address, $port"
                )
            }
            e.message ?: ""
        }
    }

    interface Callback {

        fun onMessage(socketId: String, address: String, family: String, port: Int, size: Int, message: String)

        fun onError(errMsg: String)
    }

    companion object {
        private const val TAG = "UDPSocket"
    }
}
