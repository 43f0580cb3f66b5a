package controller;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import appctx.AppContextHolder;

/**
 * The one-tap login's configuration from its server: a fetched configuration ("103000") is stored
 * in the settings file ("ssoconfigs", key "sdk_config") and becomes the one in use, by the manager
 * and its running session. While a fetch runs, requesting is true.
 */
public final class LoginConfigManager {
    public JSONObject config = new JSONObject();
    public Session session;
    public boolean requesting;

    /** A login session and the configuration it uses. */
    public static final class Session {
        public JSONObject config;
    }

    /** Stores the fetched configuration's values over the stored ones. */
    public static void applyConfig(LoginConfigManager manager, JSONObject fetched) throws JSONException {
        JSONObject stored = manager.readConfig();
        if (fetched != null) {
            for (java.util.Iterator<String> keys = fetched.keys(); keys.hasNext(); ) {
                String key = keys.next();
                stored.put(key, fetched.get(key));
            }
        }
        AppContextHolder.context.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE).edit()
                .putString("sdk_config", stored.toString()).commit();
    }

    /** The stored configuration (empty when there is none). */
    public JSONObject readConfig() {
        String stored = AppContextHolder.context.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE).getString("sdk_config", "");
        try {
            return stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
