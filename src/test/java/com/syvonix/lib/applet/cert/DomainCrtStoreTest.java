/*
 * Robolectric tests of DomainCrtStore, which holds per-domain certificate records and turns a
 * record's encoded text into a byte stream. One test loads a wildcard record and a plain record
 * and checks which host finds which record. The other test checks how whitespace in the encoded
 * text is handled.
 */
package com.syvonix.lib.applet.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.syvonix.lib.applet.db.entity.DomainCrt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;

/** The certificates an organization pins per domain: which one a host gets, and its bytes. */
@RunWith(RobolectricTestRunner.class)
public class DomainCrtStoreTest {

    @Test
    public void findsTheCertificateWhoseDomainMatchesTheWholeHost() {
        DomainCrt wildcard = new DomainCrt("org1", "https://*.example.com:8443/api", "YWJj", false);
        DomainCrt plain = new DomainCrt("org1", "http://api.other.org", "ZGVm", false);
        DomainCrtStore store = new DomainCrtStore();
        store.updateDomainCrts(Arrays.asList(wildcard, plain));

        // The wildcard record's scheme, port and path play no part in the lookup: a subdomain host
        // under its domain finds it.
        assertSame(wildcard, store.findCrtForDomain("a.example.com"));
        assertSame(plain, store.findCrtForDomain("api.other.org"));
        // only the whole host counts, and a dot in the domain is a dot
        assertNull(store.findCrtForDomain("a.example.com.evil.net"));
        assertNull(store.findCrtForDomain("apixother.org"));
        // A blank host finds nothing.
        assertNull(store.findCrtForDomain(" "));
    }

    @Test
    public void certificateBytesIgnoreSpacesAndLineBreaks() throws Exception {
        DomainCrtStore store = new DomainCrtStore();
        try (InputStream in = store.toCertStream(new DomainCrt("org1", "x.org", "aGVs bG8g\nd29y bGQ=", false))) {
            // Eleven bytes is the length of the expected text, and a single read is taken to
            // return all of them.
            byte[] bytes = new byte[11];
            in.read(bytes);
            assertArrayEquals("hello world".getBytes("UTF-8"), bytes);
        }
        // Text made only of spaces and a newline gives null rather than an empty stream.
        assertNull(store.toCertStream(new DomainCrt("org1", "x.org", " \n ", false)));
    }
}
