/*
 * Serves four named UDP events by checking each event's JSON parameters and handing the work to
 * one UdpSocketManager, then turning its answer into a success or failure response string. The
 * manager is created on the first invoke and every socket it holds is closed in onDestroy. A
 * socket must go through createUDPSocket and then bindUDPPort before sendUDPMessage can succeed,
 * because only binding opens the underlying DatagramSocket; closeUDPSocket ends the cycle.
 * Received datagrams do not come back through these handlers but reach the host through the
 * manager's callbacks.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import org.json.JSONObject

class UdpApi(private val host: Host) : SyncApi(host.activity) {

    private lateinit var udpSocketManager: UdpSocketManager

    private fun bindUdpPort(param: JSONObject): String {
        val eventId = "bindUDPPort"
        if (param.isEmpty()) {
            return getFailureRes(eventId, "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes(eventId, "socketId is $socketId")
        }
        // optInt falls back to -1 when "port" is absent or not numeric, and that case is passed on
        // as null, so the socket binds to a system-chosen port.
        val boundPort = param.optInt("port", -1)
        val (port, error) = udpSocketManager.bindUdpPort(
                socketId, if (boundPort != -1) boundPort else null)
        // Whenever bind hands back a non-negative port the call is reported as a success carrying
        // that port. A null port means no socket is bound, for example after an unknown socketId
        // or a failed first bind.
        return if (port != null && port >= 0) {
            getSuccessRes(eventId)
                    .put("port", port)
                    .toString()
        } else {
            // With no error text the message falls back to the port value, which gives "bound port
            // is null" in the usual case.
            getFailureRes(eventId, if (error.isNullOrBlank()) "bound port is $port" else error)
        }
    }

    private fun closeUdpSocket(param: JSONObject): String {
        val eventId = "closeUDPSocket"
        if (param.isEmpty()) {
            return getFailureRes(eventId, "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes(eventId, "socketId is $socketId")
        }
        // closeSocket reports false only for an unknown id; closing an id that is already closed
        // still succeeds.
        return if (udpSocketManager.closeSocket(socketId)) {
            getSuccessRes(eventId)
                    .toString()
        } else {
            getFailureRes(eventId, "UDP Socket with socketId $socketId does not exist")
        }
    }

    private fun createUdpSocket(param: JSONObject): String {
        val eventId = "createUDPSocket"
        if (param.isEmpty()) {
            return getFailureRes(eventId, "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes(eventId, "socketId is $socketId")
        }
        // Duplicate ids are refused, so a second create with "s1" fails while the first socket
        // stays as it was.
        return if (udpSocketManager.createSocket(socketId)) {
            getSuccessRes(eventId)
                    .toString()
        } else {
            getFailureRes(eventId, "UDP Socket with socketId $socketId already exist")
        }
    }

    private fun sendUdpMessage(param: JSONObject): String {
        val eventId = "sendUDPMessage"
        if (param.isEmpty()) {
            return getFailureRes(eventId, "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return getFailureRes(eventId, "socketId is $socketId")
        }
        val address = param.optString("address")
        if (address.isNullOrBlank()) {
            return getFailureRes(eventId, "address is $address")
        }
        val port = param.optInt("port", -1)
        if (port == -1) {
            return getFailureRes(eventId, "port is $port")
        }
        // isNull is true both for a missing "message" key and for an explicit JSON null.
        if (param.isNull("message")) {
            return getFailureRes(eventId, "message is null")
        }
        // Base64.decode throws IllegalArgumentException on malformed input; that exception is
        // turned into a failure here instead of escaping invoke.
        val message = try {
            Base64.decode(param.optString("message"), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return getFailureRes(eventId, "message is not valid Base64")
        }
        // A missing offset defaults to 0.
        val offset = param.optInt("offset")
        param.optInt("length", -1).let {
            // A missing or negative length sends the whole decoded buffer: "AQID" decodes to 3
            // bytes and gives length 3. The length is counted from offset, so offset plus length
            // must fit in the buffer or send returns the exception text.
            val length = if (it < 0) message.size else it
            val error = udpSocketManager.sendMessage(socketId, address, port, message, offset, length)
            return if (error == null) {
                getSuccessRes(eventId).toString()
            } else {
                getFailureRes(eventId, error)
            }
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "createUDPSocket",
                "bindUDPPort",
                "sendUDPMessage",
                "closeUDPSocket")
    }

    /**
     * Unknown events return null, not a failure string.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        // The manager is built here instead of in the constructor, so no socket state exists until
        // the first event arrives.
        if (!::udpSocketManager.isInitialized) {
            udpSocketManager = UdpSocketManager(host)
        }
        return when (event) {
            "createUDPSocket" -> {
                createUdpSocket(param)
            }
            "bindUDPPort" -> {
                bindUdpPort(param)
            }
            "sendUDPMessage" -> {
                sendUdpMessage(param)
            }
            "closeUDPSocket" -> {
                closeUdpSocket(param)
            }
            else ->
                null
        }
    }

    override fun onDestroy() {
        // The check avoids touching the lateinit property when no event was ever invoked.
        if (::udpSocketManager.isInitialized) {
            udpSocketManager.closeAllSockets()
        }
    }
}
