// Stands in for the shared_preferences plug-in's API (outside code that no registry serves): typed
// values kept for the Dart app.
package r7;

import java.util.List;
import java.util.Map;

public interface a {
    Boolean remove(String key);

    Boolean setBool(String key, Boolean value);

    Boolean setString(String key, String value);

    Boolean setInt(String key, Long value);

    Boolean setDouble(String key, Double value);

    /** A string list that the Dart app has already encoded as one string. */
    Boolean setEncodedStringList(String key, String value);

    Boolean setDeprecatedStringList(String key, List<String> value);

    /** Removes the keys that start with the prefix (and, with an allow list, are in it). */
    Boolean clear(String prefix, List<String> allowList);

    /** The values whose keys start with the prefix (and, with an allow list, are in it). */
    Map<String, Object> getAll(String prefix, List<String> allowList);
}
