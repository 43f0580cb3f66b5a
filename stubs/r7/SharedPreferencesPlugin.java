// Stands in for the shared_preferences plug-in (outside code that no registry serves): the Dart app's
// values in the app's preferences file "FlutterSharedPreferences". Booleans, integers (as longs) and
// strings are kept as they are; a double and a plain string list are kept as strings behind a marker
// that setString refuses to store, so that getAll gives each back with its type.
package r7;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o7.x_2;

public final class SharedPreferencesPlugin implements a {
    static final String DOUBLE_MARK = "\u0000double:";
    static final String LIST_MARK = "\u0000list:";

    private final SharedPreferences preferences;

    public SharedPreferencesPlugin(Context context) {
        this.preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public Boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }

    @Override
    public Boolean setBool(String key, Boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public Boolean setString(String key, String value) {
        if (value.startsWith(DOUBLE_MARK) || value.startsWith(LIST_MARK)) {
            throw new x_2("StorageError", "This string cannot be stored as it clashes with special identifier prefixes", null);
        }
        return preferences.edit().putString(key, value).commit();
    }

    @Override
    public Boolean setInt(String key, Long value) {
        return preferences.edit().putLong(key, value).commit();
    }

    @Override
    public Boolean setDouble(String key, Double value) {
        return preferences.edit().putString(key, DOUBLE_MARK + value).commit();
    }

    @Override
    public Boolean setEncodedStringList(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    @Override
    public Boolean setDeprecatedStringList(String key, List<String> value) {
        return preferences.edit().putString(key, LIST_MARK + new JSONArray(value)).commit();
    }

    private static boolean selected(String key, String prefix, List<String> allowList) {
        return key.startsWith(prefix) && (allowList == null || allowList.contains(key));
    }

    @Override
    public Boolean clear(String prefix, List<String> allowList) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (selected(key, prefix, allowList)) {
                editor.remove(key);
            }
        }
        return editor.commit();
    }

    @Override
    public Map<String, Object> getAll(String prefix, List<String> allowList) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!selected(entry.getKey(), prefix, allowList)) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof String && ((String) value).startsWith(DOUBLE_MARK)) {
                value = Double.valueOf(((String) value).substring(DOUBLE_MARK.length()));
            } else if (value instanceof String && ((String) value).startsWith(LIST_MARK)) {
                value = decodeList(((String) value).substring(LIST_MARK.length()));
            }
            values.put(entry.getKey(), value);
        }
        return values;
    }

    private static List<String> decodeList(String json) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
}
