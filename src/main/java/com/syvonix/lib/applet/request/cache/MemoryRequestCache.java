/*
 * Keeps cookies in memory, grouped by url string, each url holding a set of CacheEntry. save
 * merges new cookies into a url's set, iterate walks that set and yields the cookies, and clear
 * empties it. Nothing is written to storage, so all cookies are lost with the instance.
 */
package com.syvonix.lib.applet.request.cache;

import okhttp3.Cookie;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryRequestCache implements RequestCache2 {

    /**
     * Keys are url strings exactly as passed, so two spellings of one address get separate sets.
     */
    private final Map<String, Set<CacheEntry>> cache = new HashMap<>();

    @Override
    public void save(String url, Collection<Cookie> cookies) {
        Set<CacheEntry> entries = cache.get(url);
        if (entries == null) {
            entries = new HashSet<>();
            cache.put(url, entries);
        }

        List<CacheEntry> wrappers = CacheEntry.wrap(cookies);
        for (CacheEntry entry : wrappers) {
            // The remove comes first because HashSet.add keeps an existing equal element. Removing
            // first lets a cookie with a new value or expiry replace the stored one.
            entries.remove(entry);
            entries.add(entry);
        }
    }

    @Override
    public Iterator<Cookie> iterate(String url) {
        Set<CacheEntry> entries = cache.get(url);
        if (entries != null) {
            return new EntryIterator(entries);
        } else {
            return Collections.emptyIterator();
        }
    }

    @Override
    public void clear(String url) {
        Set<CacheEntry> entries = cache.get(url);
        // Empties the set but leaves the url key in the map, so later saves reuse the same set.
        if (entries != null) {
            entries.clear();
        }
    }

    /**
     * Iterates the live set directly. remove deletes the entry from the cache itself, and a save
     * to the same url during iteration can make the next step throw
     * ConcurrentModificationException.
     */
    public static class EntryIterator implements Iterator<Cookie> {
        private final Iterator<CacheEntry> iterator;

        public EntryIterator(Set<CacheEntry> entries) {
            this.iterator = entries.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Cookie next() {
            return iterator.next().getResponse();
        }

        @Override
        public void remove() {
            iterator.remove();
        }
    }
}
