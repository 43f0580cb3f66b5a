package com.syvonix.lib.applet.store.cookie;

import com.syvonix.lib.applet.thirdparty.okhttp3.CookieJar;

public interface PersistentCookieJar extends CookieJar {

    /**
     * The scope is the app id in PersistentCookieJarImpl.
     */
    public void clearSession(String scope);
}
