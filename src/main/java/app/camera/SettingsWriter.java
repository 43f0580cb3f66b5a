package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The location client's encrypted settings: a value is written under its tag, encrypted with the
 * settings key. With no key nothing is written.
 */
public final class SettingsWriter {
    public static SettingsWriter instance;

    public String settingsKey;
    private final SharedPreferences prefs;

    public SettingsWriter(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("location_settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsWriter getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsWriter(context);
        }
        return instance;
    }

    /** Whether the value was written. */
    public boolean writeEncrypted(String value, int tag) {
        if (settingsKey == null || value == null) {
            return false;
        }
        byte[] encrypted = Crypto.encrypt(value.getBytes(), settingsKey);
        if (encrypted == null) {
            return false;
        }
        return prefs.edit().putString(String.valueOf(tag), Encoding.encode(encrypted)).commit();
    }
}
