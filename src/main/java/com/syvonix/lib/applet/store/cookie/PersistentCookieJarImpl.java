/*
 * Keeps cookies for one app id in an in-memory RequestCache2 backed by a CookiePersistor. The
 * first save or load fills the cache from the persistor. Responses add every cookie to the cache
 * but only persistent ones to the persistor. Requests get the unexpired cookies that match their
 * URL, while expired ones are dropped from both stores. All public methods synchronize on the jar.
 */
package com.syvonix.lib.applet.store.cookie;

import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.rest.cookiejar.persistence.CookiePersistor;
import com.syvonix.lib.applet.request.cache.RequestCache2;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PersistentCookieJarImpl implements PersistentCookieJar {

    private final RequestCache2 cache;
    private final CookiePersistor persistor;
    /**
     * Set by whichever of saveFromResponse or loadForRequest runs first, so those two methods read
     * the persistor into the cache at most once per jar.
     */
    private boolean loaded = false;
    private final String appId;

    public PersistentCookieJarImpl(@NotNull String appId, @NotNull RequestCache2 cache, @NotNull CookiePersistor persistor) {
        this.appId = appId;
        this.cache = cache;
        this.persistor = persistor;
    }

    /**
     * Clears the scope in the cache before loading, so in-memory cookies of that scope are lost,
     * including session cookies that were never persisted.
     */
    private void loadCache(String appId) {
        FLog.d("PersistentCookieJar", "loadCache clear cache, scope(appId)=" + appId);
        cache.clear(appId);
        List<Cookie> cookies = persistor.loadAll(appId);
        FLog.d("PersistentCookieJar", "loadCache cache add cookies(from persistor)=" + cookies + ", scope(appId)=" + appId);
        cache.save(appId, cookies);
    }

    @Override
    public synchronized void saveFromResponse(@NotNull HttpUrl url, @NotNull List<Cookie> cookies) {
        FLog.d("PersistentCookieJar", "saveFromResponse url=" + url + ", cookies=" + cookies + ", appId=" + appId);
        if(!loaded) {
            loaded = true;
            FLog.d("PersistentCookieJar", "saveFromResponse load cache");
            loadCache(appId);
        }
        FLog. d("PersistentCookieJar", "saveFromResponse cache add cookies=" + cookies + ", appId=" + appId);
        // Session cookies go only to the cache, so they are lost on the next reload from the
        // persistor.
        cache.save(appId,  cookies);
        List<Cookie> persistentCookies = persistentOnly(cookies);
        FLog.d("PersistentCookieJar", "saveFromResponse persistor save cookies=" + persistentCookies + ", appId=" + appId);
        persistor.saveAll(appId, persistentCookies);//persist cookies that are session=false
    }

    //persist cookies that are session=false
    private static List<Cookie> persistentOnly(List<Cookie> cookies) {
        List<Cookie> persistentCookies = new ArrayList<Cookie>();
        for (Cookie cookie : cookies) {
            if (cookie.persistent()) {
                persistentCookies.add(cookie);
            }
        }
        return persistentCookies;
    }

    @Override
    public synchronized List<Cookie> loadForRequest(@NotNull HttpUrl url) {
        FLog.d("PersistentCookieJar", "loadForRequest url=" + url + ", appId=" + appId);
        if(!loaded) {
            loaded = true;
            FLog.d("PersistentCookieJar", "loadForRequest load cache");
            loadCache(appId);
        }

        List<Cookie> removedCookies = new ArrayList<Cookie>();
        List<Cookie> validCookies = new ArrayList<Cookie>();
        // Iterating the cache directly lets expired cookies be removed in place through
        // it.remove(); an expired cookie is never returned, even when it matches the URL.
        Iterator<Cookie> it = cache.iterate(appId);
        while (it.hasNext()) {
            Cookie currentCookie = it.next();

            if (isExpired(currentCookie)) {
                //save for later removal from persistor
                removedCookies.add(currentCookie);
                FLog.d("PersistentCookieJar", "loadForRequest cache remove expired cookie=" + currentCookie + ", appId=" + appId);
                it.remove();
            } else if (currentCookie.matches(url)) {
                validCookies.add(currentCookie);
            }
        }

        //remove expired cookies from persistor
        if (!removedCookies.isEmpty()) {
            FLog.d("PersistentCookieJar", "loadForRequest persistor remove expired cookies=" + removedCookies + ", appId=" + appId);
        }
        // Called even when nothing has expired, with an empty list.
        persistor.removeAll(appId, removedCookies);

        FLog.d("PersistentCookieJar", "loadForRequest return cookies=" + validCookies + ", appId=" + appId);
        return validCookies;
    }

    private static boolean isExpired(Cookie cookie) {
        // Compares the cookie's expiry in epoch milliseconds with the current time; a cookie that
        // expires exactly now still counts as valid.
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    @Override
    public synchronized void clearSession(String appId) {
        FLog.d("PersistentCookieJar", "clearSession scope(appId)=" + appId);
        loadCache(appId);
    }
}
