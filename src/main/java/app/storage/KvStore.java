package app.storage;

import android.content.Context;

import app.camera.HexUtils;

/** The one-tap login's settings ("ssoconfigs"), keys stored under their encoded names. */
public final class KvStore {
    public static Context context;

    private KvStore() {
    }

    public static String get(String name) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE).getString(HexUtils.encodeKey(name), null);
    }
}
