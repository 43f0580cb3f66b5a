package com.syvonix.lib.applet.rest.cookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cookies that applets keep across runs, in one preferences file. Each entry's key starts with
 * the applet id it belongs to, followed by '|'.
 */
public class PersistentCookieStore {

    static final String PREFS_NAME = "fin_applet_cookies";

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Removes every applet's cookies. */
    public void clear() {
        prefs.edit().clear().apply();
    }

    /** Removes the cookies of one applet. */
    public void removeCookies(String appId) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(appId + "|")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
