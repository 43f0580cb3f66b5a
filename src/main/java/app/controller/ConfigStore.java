package app.controller;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import appctx.AppContextHolder;

/**
 * The one-tap login SDK's configuration: the configuration cached in its settings file ("ssoconfigs",
 * key "sdk_config") and the one in use. A store made to reset starts from an empty configuration.
 */
public final class ConfigStore {
    private static ConfigStore instance;

    public JSONObject cachedConfig;
    public JSONObject activeConfig;
    public MultiController owner;

    private ConfigStore(boolean reset) {
        cachedConfig = reset ? new JSONObject() : readCached();
        activeConfig = cachedConfig;
    }

    public static synchronized ConfigStore getInstance(boolean reset) {
        if (instance == null) {
            instance = new ConfigStore(reset);
        }
        return instance;
    }

    private static JSONObject readCached() {
        if (AppContextHolder.context == null) {
            return new JSONObject();
        }
        String stored = AppContextHolder.context.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE).getString("sdk_config", "");
        try {
            return stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
