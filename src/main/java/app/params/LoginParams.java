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
}
