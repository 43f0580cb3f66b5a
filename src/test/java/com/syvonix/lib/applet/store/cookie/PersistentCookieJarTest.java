/*
 * Checks that PersistentCookieJarImpl writes persistent cookies through CookiePersistor keyed by
 * appId. A new jar for the same applet reloads them, while another applet's jar sees none. Session
 * cookies are not reloaded, expired ones are dropped from storage when read, and
 * PersistentCookieStore.removeCookies wipes an applet's cookies.
 */
package com.syvonix.lib.applet.store.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.request.cache.MemoryRequestCache;
import com.syvonix.lib.applet.rest.cookiejar.persistence.CookiePersistor;
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** An applet's cookie jar keeps its persistent cookies across runs, per applet, on the device. */
@RunWith(RobolectricTestRunner.class)
public class PersistentCookieJarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpUrl url = HttpUrl.get("https://shop.example/cart");

    private PersistentCookieJarImpl jar(String appId) {
        // Each jar gets a new MemoryRequestCache, so anything a new jar returns came from device
        // storage, not memory.
        return new PersistentCookieJarImpl(appId, new MemoryRequestCache(), new CookiePersistor(app));
    }

    @Test
    public void persistentCookiesOutliveTheJarSessionCookiesDoNot() {
        Cookie kept = new Cookie.Builder().name("token").value("t1").domain("shop.example")
                .expiresAt(System.currentTimeMillis() + 3_600_000).build();
        Cookie session = new Cookie.Builder().name("visit").value("v1").domain("shop.example").build();
        jar("applet-a").saveFromResponse(url, Arrays.asList(kept, session));

        List<Cookie> reloaded = jar("applet-a").loadForRequest(url);
        // Only the cookie with an expiry comes back; the session cookie without one is gone.
        assertEquals(1, reloaded.size());
        assertEquals("token=t1", reloaded.get(0).name() + "=" + reloaded.get(0).value());
        assertTrue(jar("applet-b").loadForRequest(url).isEmpty());

        new PersistentCookieStore(app).removeCookies("applet-a");
        assertTrue(jar("applet-a").loadForRequest(url).isEmpty());
    }

    @Test
    public void expiredCookiesAreDroppedFromTheDevice() throws Exception {
        Cookie shortLived = new Cookie.Builder().name("otp").value("1").domain("shop.example")
                .expiresAt(System.currentTimeMillis() + 50).build();
        jar("applet-a").saveFromResponse(url, Collections.singletonList(shortLived));
        // Sleeping 100 ms outlasts the 50 ms expiry.
        Thread.sleep(100);
        assertTrue(jar("applet-a").loadForRequest(url).isEmpty());
        // The load also removed the expired cookie from the persistor, not only from its answer.
        assertTrue(new CookiePersistor(app).loadAll("applet-a").isEmpty());
    }
}
