/*
 * Keeps the open UdpSocket objects in a list searched by socketId, with createSocket refusing
 * duplicates so each id matches at most one entry. Acts as the Callback for every socket it
 * creates and forwards received datagrams and errors to the host as "onUDPMessage" and
 * "onUDPError" bridge events with JSON payloads. Those callbacks run on each socket's receive
 * thread, not on the thread that calls the other methods.
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostBase
import org.json.JSONObject

internal class UdpSocketManager(private val host: Host) : UdpSocket.Callback {

    private val udpSockets: MutableList<UdpSocket> by lazy { mutableListOf<UdpSocket>() }

    private fun socketNotFoundMessage(socketId: String): String {
        return "UDP Socket with socketId \"$socketId\" does not exist"
    }

    /**
     * The Pair is (bound port, error text), and an unknown id gives a null port with the not-found
     * message.
     */
    fun bindUdpPort(socketId: String, port: Int?): Pair<Int?, String?> {
        val udpSocket = udpSockets.firstOrNull { it.socketId == socketId }
        return if (udpSocket != null) {
            udpSocket.bind(port)
        } else {
            Pair(null, socketNotFoundMessage(socketId))
        }
    }

    fun createSocket(socketId: String): Boolean {
        val udpSocket = udpSockets.firstOrNull { it.socketId == socketId }
        return if (udpSocket == null) {
            val newUdpSocket = UdpSocket(socketId, this)
            udpSockets.add(newUdpSocket)
            true
        } else {
            false
        }
    }

    fun sendMessage(socketId: String, address: String, port: Int, message: ByteArray,
                    offset: Int, length: Int): String? {
        val udpSocket = udpSockets.firstOrNull { it.socketId == socketId }
        return if (udpSocket != null) {
            udpSocket.send(address, port, message, offset, length)
        } else {
            socketNotFoundMessage(socketId)
        }
    }

    /**
     * A closed socket stays in the list, so its id can be bound again and createSocket with that
     * id still fails.
     */
    fun closeSocket(socketId: String): Boolean {
        val udpSocket = udpSockets.firstOrNull { it.socketId == socketId }
        return if (udpSocket != null) {
            udpSocket.close()
            true
        } else {
            false
        }
    }

    /**
     * The size field is the received byte count, while message holds the Base64 text of those
     * bytes.
     */
    override fun onMessage(socketId: String, address: String, family: String,
                           port: Int, size: Int, message: String) {
        try {
            val obj = JSONObject()
                    .put("socketId", socketId)
                    .put("address", address)
                    .put("family", family)
                    .put("port", port)
                    .put("size", size)
                    .put("message", message)
            host.sendToServiceJSBridge("onUDPMessage", obj.toString(), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The payload carries only the error text and not the socketId, so listeners cannot tell which
     * socket failed.
     */
    override fun onError(errMsg: String) {
        try {
            val obj = JSONObject()
                    .put("errMsg", errMsg)
            host.sendToServiceJSBridge("onUDPError", obj.toString(), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun closeAllSockets() {
        udpSockets.forEach {
            it.close()
        }
        // Clearing after closing lets ids be created again if the manager keeps being used.
        udpSockets.clear()
    }
}
