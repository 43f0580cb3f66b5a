/*
 * Caches FinApplet records under "/applet", keyed by applet id with an extra suffix taken from the
 * applet type. The same toQueryType mapping turns a type into a suffix when an entity is stored
 * and when findApplet or getApplet look one up, so storing and lookup agree for a given type. The
 * lookup, listing, clearing and deletion methods are synchronized on this instance.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.modules.store.FinAppletType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FinAppletCache extends MemoryCacheStore<FinApplet> {

    public FinAppletCache(@NotNull Context context, boolean flushImmediately) {
        super(context, flushImmediately);
    }

    @NotNull
    @Override
    public String getSubDirectory() {
        return "/applet";
    }

    @Nullable
    @Override
    public String getEntitySuffix(@NotNull FinApplet entity) {
        String appletType = entity.getAppletType();
        // A null or empty type yields null, the same suffix a RELEASE applet gets.
        boolean empty = appletType == null || appletType.length() == 0;
        if (empty) {
            return null;
        }
        return toQueryType(FinAppletType.Companion.parse(appletType));
    }

    @NotNull
    @Override
    public String getKey(@NotNull FinApplet entity) {
        return entity.getId();
    }

    @Nullable
    @Override
    public synchronized FinApplet getById(@NotNull String id) {
        return super.getById(id);
    }

    @Nullable
    public final synchronized FinApplet findApplet(@NotNull String id, @NotNull FinAppletType appType, boolean cacheFirst) {
        return super.getCached(id, toQueryType(appType), cacheFirst);
    }

    private String toQueryType(FinAppletType appType) {
        // RELEASE maps to null, while every other type uses its getValue() string as the suffix.
        if (appType == FinAppletType.RELEASE) {
            return null;
        }
        return appType.getValue();
    }

    @Nullable
    public final synchronized FinApplet getApplet(@NotNull String id, @NotNull FinAppletType appType) {
        return super.loadEntity(id, toQueryType(appType));
    }

    public void updateLastUsed(@NotNull FinApplet applet) {
        // The timestamp is written onto the passed applet itself before saving, so the caller's
        // object also carries the new time.
        applet.setTimeLastUsed(System.currentTimeMillis());
        super.save(applet);
    }

    @Nullable
    @Override
    public synchronized List<FinApplet> loadAll() {
        return super.loadAll();
    }

    @Override
    public synchronized void clearAll() {
        super.clearAll();
    }

    @Override
    public synchronized void deleteById(@NotNull String id) {
        super.deleteById(id);
    }

    @Nullable
    @Override
    public FinApplet deserialize(@NotNull String content) {
        return getGson().fromJson(content, FinApplet.class);
    }
}
