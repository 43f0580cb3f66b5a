package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import okhttp3.Dns
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Lets OkHttp reach this process's local DevTools sockets: a URL's host is the local socket's
 * name, which this Dns answers with a placeholder address, and the sockets this factory makes
 * connect to the local socket of that name.
 */
class DebugSession : SocketFactory(), Dns {

    /**
     * http://NAME/path (or ws:// for a socket) with /type/pageId added when given.
     */
    fun buildUrl(channelName: String, path: String, type: String?, pageId: String?): String {
        val scheme = if (path == "json") "http" else "ws"
        val tail = listOfNotNull(type, pageId).joinToString("") { "/$it" }
        return "$scheme://$channelName/$path$tail"
    }

    override fun lookup(hostname: String): List<InetAddress> {
        synchronized(names) {
            val address = names.getOrPut(hostname) {
                InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, (names.size + 2).toByte()))
            }
            return listOf(address)
        }
    }

    override fun createSocket(): Socket = LocalBackedSocket()

    override fun createSocket(host: String, port: Int): Socket =
        LocalBackedSocket().apply { connect(InetSocketAddress.createUnresolved(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        LocalBackedSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(address, port)

    private val names = HashMap<String, InetAddress>()

    /**
     * A socket whose streams are those of the local socket named by the address's host.
     */
    private class LocalBackedSocket : Socket() {
        private val local = LocalSocket()
        private var connected = false

        override fun connect(endpoint: SocketAddress?) = connect(endpoint, 0)

        override fun connect(endpoint: SocketAddress?, timeout: Int) {
            val address = endpoint as InetSocketAddress
            val name = address.hostString
            local.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
            connected = true
        }

        override fun isConnected(): Boolean = connected

        override fun getInputStream(): InputStream = local.inputStream

        override fun getOutputStream(): OutputStream = local.outputStream

        override fun setSoTimeout(timeout: Int) {
            local.soTimeout = timeout
        }

        override fun close() {
            connected = false
            local.close()
        }
    }
}
