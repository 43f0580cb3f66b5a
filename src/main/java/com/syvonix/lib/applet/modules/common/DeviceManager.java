/*
 * Reads the id from private preferences and, when it is missing or empty, stores a new random
 * UUID.
 */
package com.syvonix.lib.applet.modules.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id for the SDK's reports: made once, then kept in the app's preferences.
 */
public final class DeviceManager {
    private static final String PREFS = "fin_applet_device";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final Context context;

    public DeviceManager(Context context) {
        // Keeps the application context when there is one, so holding this object does not hold an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getDeviceId() {
        // Locking on the class keeps two instances from each making and saving a different id.
        synchronized (DeviceManager.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
            return id;
        }
    }
}
