package store;

/** One value kept by a FontStore, under its key. */
public final class FontStoreEntry {
    public final String key;
    public final String value;

    public FontStoreEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
