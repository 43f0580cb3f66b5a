/*
 * Holds request parameters by name in a map and reads them back as strings, ints or booleans, with
 * each getter turning a missing or mismatched value into a default.
 */
package params;

import java.util.HashMap;
import java.util.Map;

/** The one-tap login SDK's request parameters, by name. */
public final class AuthParams {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public String getString(String key) {
        return getStringOrDefault(key, "");
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // A stored Number is truncated by intValue, so 3.9 gives 3; other values are parsed from
        // their text, and "abc" yields the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        // A missing key becomes the text "null", which parses as false; only "true" in any case
        // parses as true.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
