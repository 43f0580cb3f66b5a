/*
 * Stores RenderingCache objects through the inherited FileStore under "/renderingcache", keyed by
 * entity id and read back from JSON with Gson.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.RenderingCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RenderingCacheStore extends FileStore<RenderingCache> {

    public RenderingCacheStore(@NotNull Context context) {
        super(context);
    }

    @NotNull
    @Override
    public String getSubDirectory() {
        return "/renderingcache";
    }

    @NotNull
    @Override
    public String getKey(@NotNull RenderingCache entity) {
        // The id is used unchanged as the key, with no type or user suffix like other caches here
        // add.
        return entity.getId();
    }

    @Nullable
    @Override
    public RenderingCache deserialize(@NotNull String content) {
        return getGson().fromJson(content, RenderingCache.class);
    }

}
