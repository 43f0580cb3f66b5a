/*
 * Stores JSON answers as strings in the private preferences file "cu_token_cache". Each answer
 * sits under its key plus "#" and the mode, so entries for every mode share one file. save and get
 * build the same name; clear drops one mode's entries.
 */
package app.net.report;

import android.content.Context;
import android.content.SharedPreferences;

/** The China Unicom login's answers, kept per login kind (mode) in the app's settings. */
public final class TokenCache {
    private static final TokenCache INSTANCE = new TokenCache();

    public static TokenCache getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cu_token_cache", Context.MODE_PRIVATE);
    }

    public static void clear(Context context, int mode) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // This is a suffix match: for mode 1, "abc#1" is removed but "abc#11" is kept.
            if (key.endsWith("#" + mode)) {
                editor.remove(key);
            }
        }
        // All the removals go out in one asynchronous apply.
        editor.apply();
    }

    public static void save(Context context, String key, int mode, String json) {
        prefs(context).edit().putString(key + "#" + mode, json).apply();
    }

    public static String get(Context context, String key, int mode) {
        // Returns null when nothing was saved under this key and mode.
        return prefs(context).getString(key + "#" + mode, null);
    }
}
