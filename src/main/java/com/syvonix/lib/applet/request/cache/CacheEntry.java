/*
 * Wraps an OkHttp Cookie so it can sit in a hash set keyed by cookie identity. Two entries are
 * equal when name, domain, path, secure and hostOnly all match; value and expiry are ignored. This
 * lets a store replace an older cookie with a newer one of the same identity.
 */
package com.syvonix.lib.applet.request.cache;

import okhttp3.Cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class CacheEntry {

    private final Cookie response;

    public CacheEntry(Cookie response) {
        this.response = response;
    }

    /**
     * Makes one entry per cookie in iteration order. Duplicates are kept in the list and only
     * collapse once the entries are added to a set.
     */
    public static List<CacheEntry> wrap(Collection<Cookie> responses) {
        List<CacheEntry> list = new ArrayList<>(responses.size());
        for (Cookie response : responses) {
            list.add(new CacheEntry(response));
        }
        return list;
    }

    public Cookie getResponse() {
        return response;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheEntry)) {
            return false;
        } else {
            CacheEntry entry = (CacheEntry) o;
            return entry.response.name().equals(response.name())
                    && entry.response.domain().equals(response.domain())
                    && entry.response.path().equals(response.path())
                    && entry.response.secure() == response.secure()
                    && entry.response.hostOnly() == response.hostOnly();
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields that equals compares, so equal entries always hash alike. The
        // mapping of secure and hostOnly to 0 for true and 1 for false only needs to stay
        // consistent.
        int result = 17;
        result = 31 * result + response.name().hashCode();
        result = 31 * result + response.domain().hashCode();
        result = 31 * result + response.path().hashCode();
        result = 31 * result + (response.secure() ? 0 : 1);
        result = 31 * result + (response.hostOnly() ? 0 : 1);
        return result;
    }
}
