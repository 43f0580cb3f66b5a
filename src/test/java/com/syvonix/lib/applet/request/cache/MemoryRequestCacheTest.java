/*
 * Checks MemoryRequestCache as a per-URL cookie store. Saving replaces a cookie of the same name
 * and path, iterating returns only that URL's cookies, removing through the iterator deletes one,
 * and clear empties the URL.
 */
package com.syvonix.lib.applet.request.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MemoryRequestCacheTest {
    private static final String URL = "http://127.0.0.1/";

    private static Cookie cookie(String header) {
        return Cookie.parse(HttpUrl.get(URL), header);
    }

    /**
     * Lists cookies as name=value+path, sorted, so the checks do not depend on iteration order.
     */
    private static List<String> values(RequestCache2 cache, String url) {
        List<String> values = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterate(url); it.hasNext(); ) {
            Cookie c = it.next();
            values.add(c.name() + "=" + c.value() + c.path());
        }
        values.sort(null);
        return values;
    }

    @Test
    public void newerCookieOfSameIdentityReplacesOlderAndClearEmpties() {
        RequestCache2 cache = new MemoryRequestCache();
        cache.save(URL, Arrays.asList(cookie("a=1"), cookie("b=1")));
        cache.save(URL, Arrays.asList(cookie("a=2"), cookie("a=3; Path=/x")));
        // a=2 replaced a=1 at path /, a=3 is kept apart under /x, and b=1 stays, giving three
        // cookies.
        assertEquals(Arrays.asList("a=2/", "a=3/x", "b=1/"), values(cache, URL));
        assertFalse(cache.iterate("http://other/").hasNext());

        Iterator<Cookie> it = cache.iterate(URL);
        it.next();
        it.remove();
        assertEquals(2, values(cache, URL).size());

        cache.clear(URL);
        assertFalse(cache.iterate(URL).hasNext());
    }
}
