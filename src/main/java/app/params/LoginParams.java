package app.params;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The values one login carries from step to step (start times, keys, flags), by name.
 */
public final class LoginParams {
    public final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    /** The number stored under key, or 0 when none is. */
    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    /** The text stored under key, or null. */
    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Stores text; null removes the key. */
    public void putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public int getInt(String key, int fallback) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public byte[] getBytes(String key) {
        Object value = values.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /** The login gateway's hosts for this login ("config"), or the defaults. */
    public app.controller.AppConfig getConfig() {
        Object value = values.get("config");
        return value instanceof app.controller.AppConfig ? (app.controller.AppConfig) value : new app.controller.AppConfig();
    }
}
