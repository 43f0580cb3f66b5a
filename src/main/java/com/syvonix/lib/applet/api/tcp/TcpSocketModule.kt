/*
 * Exposes four TCP calls to the applet runtime: invoke reads socketId and routes each named event
 * to the matching TcpSocketManager method, then answers the ICallback with success or the
 * manager's error text. Success only means the request was accepted; results of connecting and
 * sending reach the applet through onTCPEvent.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class TcpSocketModule(private val host: Host) : BaseApi(host.activity) {

    private lateinit var tcpSocketManager: TcpSocketManager

    override fun apis(): Array<String> {
        return arrayOf("createTCPSocket" ,"connectTCPSocket","sendTCPMessage","closeTCPSocket")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("TCPSocketModule", "invoke event:$event, param:$param")
        // The manager is made on the first call, so onDestroy must check before closing its
        // sockets.
        if (!::tcpSocketManager.isInitialized) {
            tcpSocketManager = TcpSocketManager(host)
        }
        val socketId = param.optString("socketId")
        // An event name not listed here gets no callback at all.
        when (event) {
            "createTCPSocket" -> {
                createSocket(socketId, callback)
            }
            "connectTCPSocket" -> {
                connectSocket(socketId, param, callback)
            }
            "sendTCPMessage" -> {
                sendMessage(socketId, param, callback)
            }
            "closeTCPSocket" -> {
                closeSocket(socketId, param, callback)
            }
        }
    }

    override fun onDestroy() {
        if (::tcpSocketManager.isInitialized) {
            tcpSocketManager.closeAll()
        }
    }

    private fun closeSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val errMsg = tcpSocketManager.closeSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    private fun sendMessage(socketId: String, param: JSONObject, callback: ICallback) {
        // isNull is true both for a missing key and for a JSON null.
        if (param.isNull("message")) {
            callback.fail("message is required")
            return
        }
        val message = param.optString("message")
        // Bytes arrive as base64 text, matching how received data is encoded in TcpSocket.receive.
        val data = android.util.Base64.decode(message, android.util.Base64.DEFAULT)
        val errMsg = tcpSocketManager.sendMessage(socketId, data)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    private fun connectSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // A missing port becomes -1, which TcpSocket later rejects with an onError event of code
        // -4, not here.
        val port = param.optInt("port", -1)
        // Timeout is in seconds, with 2 as default and for values not above 0; for example 1.5
        // becomes 1500 ms.
        var timeout = param.optDouble("timeout", 2.0)
        if (timeout <= 0) {
            timeout = 2.0
        }
        val errMsg = tcpSocketManager.connect(socketId, address, port, (timeout * 1000).toInt())
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    private fun createSocket(socketId: String, callback: ICallback) {
        val errMsg = tcpSocketManager.createSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    companion object {

    }
}
