/*
 * Checks DomainHostnameVerifier against a host whose app config lists api.example.com as a domain.
 * verify passes only when the stored certificate for the domain has the same encoding as the one
 * the server sent. Otherwise it returns false and tells the VerifyCallback: onVerifyFailed for a
 * missing or mismatched certificate, onCertificateExpired for one marked expired. The server side
 * is a proxy SSLSession, and certificates are stored through the host's FinContext.
 */
package com.syvonix.lib.applet.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.main.host.Host;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hostname check of the applet's requests and sockets: a certificate stored for a domain must
 * be in the server's chain, and a domain that app.json lists must have one that has not expired.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainHostnameVerifierTest {

    /** Self-signed, for api.example.com (two different keys). */
    private static final String PINNED = "MIIBajCCARCgAwIBAgIJAKFwI7q5zXwQMAoGCCqGSM49BAMCMBoxGDAWBgNVBAMTD2FwaS5leGFtcGxlLmNvbTAgFw0yNjEyMTYyMjE2MzdaGA8yMTI2MTEyMjIyMTYzN1owGjEYMBYGA1UEAxMPYXBpLmV4YW1wbGUuY29tMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhaN97Kc5WFqR3xs/t9g4PrltY104kTeiKA3LCIUmASXw+KJ7Wrl6oqIsEVEGWIZsLVyEVzthMfqB0HxGFm3jFaM9MDswHQYDVR0OBBYEFHJki0rz8YRlQEswDxTfG6Udp6ZeMBoGA1UdEQQTMBGCD2FwaS5leGFtcGxlLmNvbTAKBggqhkjOPQQDAgNIADBFAiEAjyMDZ5cdfXX75ZjCgxRvNjGSNTjo2yJ3BCotJBKo9BcCIHTds/gzYuvd3zdZy/rBb2JTpVNy5FjlxC388GcBTJrf";
    /**
     * Used as the certificate that a different server sends for the same domain.
     */
    private static final String OTHER = "MIIBazCCARCgAwIBAgIJAOgKB/th0Z1ZMAoGCCqGSM49BAMCMBoxGDAWBgNVBAMTD2FwaS5leGFtcGxlLmNvbTAgFw0yNjEyMTYyMjE2NDBaGA8yMTI2MTEyMjIyMTY0MFowGjEYMBYGA1UEAxMPYXBpLmV4YW1wbGUuY29tMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEY6uLft4n3wRxWILLmZPbg/7YBkMq/PCB96AyBq/fMAt2o7sx7Ze2lqDoGwWSHj4XLp8aoEHqsYN1R+0qb4R7oqM9MDswHQYDVR0OBBYEFHOi9aLuDDoJgvG7iLObVrog6CO7MBoGA1UdEQQTMBGCD2FwaS5leGFtcGxlLmNvbTAKBggqhkjOPQQDAgNJADBGAiEAq23YsXuZdR5Ppj8oS9ifCKc+/Zgvj0988+Hp4LMznXMCIQCgmSGqLo6uCB1QzK8eIhnxoMBsrsLt1fpKp5elyco8fw==";

    private Host host;
    /**
     * Names of the callback methods called, in call order.
     */
    private final List<String> told = new ArrayList<>();
    /**
     * Built fresh in each setUp around the host and the recording callback.
     */
    private DomainHostnameVerifier verifier;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "pin-app");
        // The domains list makes api.example.com a listed domain, which must have a stored
        // certificate.
        host.getAppConfig().initConfig(activity, host, "{\"pages\":[\"pages/a/index\"],\"domains\":[\"api.example.com\"]}");
        verifier = new DomainHostnameVerifier(host, new DomainHostnameVerifier.VerifyCallback() {
            @Override
            public void onVerifyFailed() {
                told.add("failed");
            }

            @Override
            public void onCertificateExpired() {
                told.add("expired");
            }
        });
    }

    /** A TLS session whose server sent the given certificate. */
    private static SSLSession serverSent(String base64) {
        // A dynamic proxy answers only getPeerCertificateChain, with a one-certificate chain;
        // every other session method returns null.
        return (SSLSession) Proxy.newProxyInstance(DomainHostnameVerifierTest.class.getClassLoader(),
                new Class<?>[]{SSLSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPeerCertificateChain")) {
                        return new javax.security.cert.X509Certificate[]{peer(Base64.getDecoder().decode(base64))};
                    }
                    return null;
                });
    }

    /** The server's certificate as the session hands it: only its encoding is compared. */
    @SuppressWarnings("removal")
    private static javax.security.cert.X509Certificate peer(byte[] der) {
        // getEncoded returns the given bytes; the other methods return fixed or null values, and
        // the validity checks never throw.
        return new javax.security.cert.X509Certificate() {
            @Override public byte[] getEncoded() { return der; }
            @Override public void checkValidity() { }
            @Override public void checkValidity(Date date) { }
            @Override public int getVersion() { return 3; }
            @Override public BigInteger getSerialNumber() { return null; }
            @Override public Principal getIssuerDN() { return null; }
            @Override public Principal getSubjectDN() { return null; }
            @Override public Date getNotBefore() { return null; }
            @Override public Date getNotAfter() { return null; }
            @Override public String getSigAlgName() { return null; }
            @Override public String getSigAlgOID() { return null; }
            @Override public byte[] getSigAlgParams() { return null; }
            @Override public void verify(PublicKey key) { }
            @Override public void verify(PublicKey key, String sigProvider) { }
            @Override public String toString() { return "peer"; }
            @Override public PublicKey getPublicKey() { return null; }
        };
    }

    private void store(String crt, boolean expired) {
        host.getFinContext().setDomainCrts(Collections.singletonList(new DomainCrt("org", "https://api.example.com", crt, expired)));
    }

    @Test
    public void theStoredCertificateMustBeInTheServersChain() {
        store(PINNED, false);
        // The server sent the same encoding as the stored one, so it is accepted and the callback
        // hears nothing.
        assertTrue(verifier.verify("api.example.com", serverSent(PINNED)));
        assertTrue(told.isEmpty());

        // A different certificate is refused, and onVerifyFailed is called once.
        assertFalse(verifier.verify("api.example.com", serverSent(OTHER)));
        assertEquals(List.of("failed"), told);
    }

    @Test
    public void aListedDomainIsRefusedWithoutACertificateOrWithAnExpiredOne() {
        // Nothing is stored yet for a listed domain, so it is refused as a failed check.
        assertFalse(verifier.verify("api.example.com", serverSent(PINNED)));
        store(PINNED, true);
        // A matching but expired certificate is refused with onCertificateExpired.
        assertFalse(verifier.verify("api.example.com", serverSent(PINNED)));
        // Two refusals give two calls in order: failed for the missing certificate, expired for
        // the expired one.
        assertEquals(List.of("failed", "expired"), told);
    }
}
