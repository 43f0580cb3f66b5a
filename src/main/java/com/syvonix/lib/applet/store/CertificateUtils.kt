package com.syvonix.lib.applet.store

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Reads the certificates stored for a domain and compares them with a server's chain.
 */
object CertificateUtils {

    /**
     * Null when there is no stream or it holds no X.509 certificate.
     */
    fun parseX509Certificate(stream: InputStream?): X509Certificate? {
        if (stream == null) {
            return null
        }
        return try {
            stream.use { CertificateFactory.getInstance("X.509").generateCertificate(it) as? X509Certificate }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Same certificate when both encode to the same bytes.
     */
    fun isSameCertificate(certificate: X509Certificate, peer: javax.security.cert.X509Certificate): Boolean {
        return try {
            certificate.encoded.contentEquals(peer.encoded)
        } catch (e: Exception) {
            false
        }
    }
}
