/*
 * Decides whether a TLS peer is accepted for a host name by pinning domains to certificates held
 * by the app's certificate checker. verify reads the peer chain and looks up the stored
 * certificate. It then takes one of three paths: it defers to the platform's default hostname
 * verifier, it rejects the peer, or it requires the stored certificate to appear in the peer
 * chain. Rejections and expired stored certificates are reported through the optional callback.
 */
package com.syvonix.lib.applet.store

import android.annotation.SuppressLint
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import okhttp3.internal.tls.OkHostnameVerifier

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

class DomainHostnameVerifier(
    private val host: Host,
    private val callback: VerifyCallback? = null
) :
    HostnameVerifier {

    /**
     * A domain counts as configured only when it exactly matches an entry of the app config. With
     * no config loaded, no domain does.
     */
    private fun isConfiguredDomain(domain: String?): Boolean {
        if (domain.isNullOrBlank()) {
            return false
        }
        val appConfig = host.appConfigOrNull
        return appConfig?.domains?.any { it == domain } ?: false
    }

    @SuppressLint("BadHostnameVerifier")
    override fun verify(domain: String?, session: SSLSession?): Boolean {
        val certificates = try {
            session?.peerCertificateChain
        } catch (e: SSLPeerUnverifiedException) {
            e.printStackTrace()
            null
        }

        // An unreadable or empty chain leaves nothing to pin against, so only the default check
        // applies.
        if (certificates.isNullOrEmpty()) {
            return verifyWithDefault(domain, session)
        }

        val domainCrtChecker = host.finContext.domainCrtChecker
        val domainCrt = domainCrtChecker?.findCrtForDomain(domain)
        val configedDomain = isConfiguredDomain(domain)

        // Configured domains must have a known certificate; others are checked by the default hostname verifier
        if (domainCrtChecker == null || domainCrt == null) {
            if (configedDomain) {
                callback?.onVerifyFailed()
                return false
            } else {
                return verifyWithDefault(domain, session)
            }
        }

        // A stored certificate that cannot be parsed rejects the connection, even for a domain
        // that is not configured.
        val domainCert = domainCrt.toJavaCertificate()
        if (domainCert == null) {
            callback?.onVerifyFailed()
            return false
        } else {
            val expired = domainCrt.checkExpired(domain, domainCert, configedDomain)
            if (expired != null) {
                // For an expired certificate on an unconfigured domain, expired is true, so the
                // result is whatever the default verifier decides. For a configured domain it is
                // false and the peer is rejected.
                return expired && verifyWithDefault(domain, session)
            }
        }

        // The known certificate has to appear in the peer's chain
        var match = false
        for (crt in certificates) {
            if (CertificateUtils.isSameCertificate(domainCert, crt)) {
                match = true
                break
            }
        }

        if (!match) {
            callback?.onVerifyFailed()
        }

        return match
    }

    /**
     * Without both a domain and a session there is nothing to check, so the peer is rejected.
     */
    private fun verifyWithDefault(domain: String?, session: SSLSession?): Boolean {
        if (domain == null || session == null) {
            return false
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, session)
    }

    private fun DomainCrt.toJavaCertificate(): X509Certificate? {
        val domainCrtChecker = host.finContext.domainCrtChecker
        val certStream = domainCrtChecker?.toCertStream(this)
        return CertificateUtils.parseX509Certificate(certStream)
    }

    /**
     * Returns the verification result when it is already decided here, or null when the
     * peer's certificate chain still has to be checked.
     */
    private fun DomainCrt.checkExpired(
        domain: String?,
        domainCert: X509Certificate,
        configedDomain: Boolean
    ): Boolean? {
        // Expiry is tested before the host-name match, so an expired certificate is reported as
        // expired rather than as a failed match.
        if (expired) {
            return if (configedDomain) {
                callback?.onCertificateExpired()
                false
            } else {
                callback?.onCertificateExpired()
                true
            }
        }

        // The stored certificate must itself be valid for the domain before the peer chain is
        // compared with it.
        if (!OkHostnameVerifier.INSTANCE.verify(domain, domainCert)) {
            callback?.onVerifyFailed()
            return false
        }
        return null
    }

    interface VerifyCallback {
        fun onVerifyFailed()
        fun onCertificateExpired()
    }
}
