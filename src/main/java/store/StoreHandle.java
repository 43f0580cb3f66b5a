package store;

import android.content.SharedPreferences;

/**
 * Two roles: a counter (made with its start value), and an open editor of a preferences file whose
 * changes apply() writes.
 */
public final class StoreHandle {
    public volatile int value;
    public Object editor;

    public StoreHandle(int value) {
        this.value = value;
    }

    public StoreHandle(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public void apply() {
        ((SharedPreferences.Editor) editor).apply();
    }
}
