package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The identity flows' settings file ("ssoconfigs"), set up by init; values written before init are
 * dropped. Secure strings are stored Base64-encoded. Also the date and query helpers the flows'
 * reports use.
 */
public final class PhoneScripUtils {
    public static SharedPreferences prefs;

    private PhoneScripUtils() {
    }

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
    }

    /** Stores value Base64-encoded; null removes the key. */
    public static void putSecureString(String key, String value) {
        if (prefs == null) {
            return;
        }
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, Base64.encodeToString(value.getBytes(), Base64.NO_WRAP)).apply();
        }
    }

    public static void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /** The current time as yyyyMMddHHmmssSSS, the request timestamp form. */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date());
    }

    public static String formatDateTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    /** "?a=1&b=2" with the keys in order; an empty map gives "". */
    public static String toSortedQuery(Map<String, ?> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(params).entrySet()) {
            query.append(query.length() == 0 ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return query.toString();
    }
}
