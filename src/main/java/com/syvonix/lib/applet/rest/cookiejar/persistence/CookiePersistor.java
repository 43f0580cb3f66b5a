/*
 * Stores each applet's persistent OkHttp cookies as JSON strings in the same preferences file that
 * PersistentCookieStore clears, one entry per cookie. saveAll and removeAll batch their changes in
 * one editor and apply it asynchronously. loadAll scans every entry and keeps those whose key
 * starts with the applet id and '|'. Because key() identifies a cookie by scheme, domain, path and
 * name, saving a cookie with the same identity replaces the earlier entry. Entries that fail to
 * decode are skipped on load but stay in the file.
 */
package com.syvonix.lib.applet.rest.cookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Keeps an applet's persistent cookies in PersistentCookieStore's preferences file, one entry per
 * cookie, keyed by the applet id and the cookie's identity (scheme, domain, path, name).
 */
public class CookiePersistor {

    private final SharedPreferences prefs;

    public CookiePersistor(Context context) {
        prefs = context.getSharedPreferences(PersistentCookieStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll(String appId) {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The '|' after the id keeps applet "a1" from picking up the keys of applet "a10".
            if (entry.getKey().startsWith(appId + "|")) {
                // encode writes only strings, so any other stored value becomes text that decode
                // rejects, and that entry is skipped.
                Cookie cookie = decode(String.valueOf(entry.getValue()));
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }

    public void saveAll(String appId, Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.putString(key(appId, cookie), encode(cookie));
        }
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so a following loadAll already sees these cookies.
        editor.apply();
    }

    public void removeAll(String appId, Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(appId, cookie));
        }
        editor.apply();
    }

    private static String key(String appId, Cookie cookie) {
        return appId + "|" + (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    private static String encode(Cookie cookie) {
        try {
            return new JSONObject()
                    .put("name", cookie.name())
                    .put("value", cookie.value())
                    .put("expiresAt", cookie.expiresAt())
                    .put("domain", cookie.domain())
                    .put("path", cookie.path())
                    .put("secure", cookie.secure())
                    .put("httpOnly", cookie.httpOnly())
                    .put("hostOnly", cookie.hostOnly())
                    .toString();
        } catch (JSONException e) {
            // put declares JSONException; it is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** An entry that cannot be read back gives null and is skipped. */
    private static Cookie decode(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Cookie.Builder builder = new Cookie.Builder()
                    .name(o.getString("name"))
                    .value(o.getString("value"))
                    .expiresAt(o.getLong("expiresAt"))
                    .path(o.getString("path"));
            // A host-only cookie must be rebuilt with hostOnlyDomain, or it would also match
            // subdomains after reload.
            if (o.getBoolean("hostOnly")) {
                builder.hostOnlyDomain(o.getString("domain"));
            } else {
                builder.domain(o.getString("domain"));
            }
            if (o.getBoolean("secure")) {
                builder.secure();
            }
            if (o.getBoolean("httpOnly")) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (JSONException | IllegalArgumentException e) {
            // A missing or mistyped field (JSONException) or a value the builder rejects
            // (IllegalArgumentException) ends here.
            return null;
        }
    }
}
