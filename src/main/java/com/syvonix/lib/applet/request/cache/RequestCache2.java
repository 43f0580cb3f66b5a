/*
 * Contract for a cookie store keyed by url string, with save, iterate and clear each taking the
 * url.
 */
package com.syvonix.lib.applet.request.cache;

import okhttp3.Cookie;

import java.util.Collection;
import java.util.Iterator;

public interface RequestCache2 {

    void save(String url, Collection<Cookie> responses);

    Iterator<Cookie> iterate(String url);

    void clear(String url);
}
