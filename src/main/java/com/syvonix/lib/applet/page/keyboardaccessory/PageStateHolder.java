/*
 * Declares storage for keyboard accessory views and string pairs: lookup, visibility check and
 * removal by a long id, an add taking an int id, a size and onDestroy teardown.
 */
package com.syvonix.lib.applet.page.keyboardaccessory;

import org.jetbrains.annotations.Nullable;

public interface PageStateHolder {

    @Nullable
    KeyboardAccessoryView findById(long wvID);

    void putPair(@Nullable String key, @Nullable String value);

    boolean isVisibleAt(long wvID, int order);

    void addEntry(int wvID, @Nullable String viewID, @Nullable String pageID);

    void setPair(@Nullable String key, @Nullable String value);

    int getSize();

    void removeById(long wxId);

    void onDestroy();
}
