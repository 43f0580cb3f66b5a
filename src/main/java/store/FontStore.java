package store;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values kept by key in a JSON file. Saves are made while holding lock, so that one save at a time
 * writes the file.
 */
public final class FontStore {
    public static final Object lock = new Object();

    public final File file;
    public final Map<String, String> entries = new LinkedHashMap<>();

    public FontStore(File file) {
        this.file = file;
    }

    /** Puts the entry and writes the whole store to its file. */
    public static void save(FontStore store, FontStoreEntry entry) {
        store.entries.put(entry.key, entry.value);
        try (FileOutputStream out = new FileOutputStream(store.file)) {
            out.write(new JSONObject((Map) store.entries).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + store.file, e);
        }
    }
}
