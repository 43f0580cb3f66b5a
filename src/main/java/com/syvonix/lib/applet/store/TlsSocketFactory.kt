/*
 * Supplies SSL sockets by passing every creation call to the socket factory of a TLS SSLContext.
 * Each createSocket overload hands its arguments straight to that delegate and routes the result
 * through configureSocket. Cipher suite queries return the delegate's lists, so they describe the
 * same sockets.
 */
package com.syvonix.lib.applet.store

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

class TlsSocketFactory : SSLSocketFactory() {

    private val tlsVersions =
        arrayOf("TLSv1.2")
    private val delegate: SSLSocketFactory

    init {
        val sslContext = SSLContext.getInstance("TLS")
        // The null arguments make the context use the platform's default key managers, trust
        // managers and random source.
        sslContext.init(null, null, null)
        this.delegate = sslContext.socketFactory
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes s.
        return configureSocket(delegate.createSocket(s, host, port, autoClose))
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    /**
     * The remaining overloads open a new connection to the given host and port. Where a local
     * address and port are given, they bind the socket to those first.
     */
    override fun createSocket(host: String, port: Int): Socket {
        return configureSocket(delegate.createSocket(host, port))
    }

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket {
        return configureSocket(delegate.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        return configureSocket(delegate.createSocket(host, port))
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket {
        return configureSocket(delegate.createSocket(address, port, localAddress, localPort))
    }

    // Sockets are returned unchanged
    private fun configureSocket(s: Socket): Socket {
        return s
    }
}
