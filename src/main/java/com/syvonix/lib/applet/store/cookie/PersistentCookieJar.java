/*
 * Cookie jar that can also reset the stored session for one scope.
 */
package com.syvonix.lib.applet.store.cookie;

import okhttp3.CookieJar;

public interface PersistentCookieJar extends CookieJar {

    public void clearSession(String scope);
}
