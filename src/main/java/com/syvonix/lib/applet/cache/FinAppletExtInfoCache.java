/*
 * Keeps FinAppletExtInfo records under "/finclipExtInfo", keyed by id and parsed from JSON with
 * the inherited Gson; flushImmediately is only handed on to MemoryCacheStore.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.FinAppletExtInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FinAppletExtInfoCache extends MemoryCacheStore<FinAppletExtInfo> {

    public FinAppletExtInfoCache(@NotNull Context context, boolean flushImmediately) {
        super(context, flushImmediately);
    }

    @NotNull
    @Override
    public String getSubDirectory() {
        return "/finclipExtInfo";
    }

    @NotNull
    @Override
    public String getKey(@NotNull FinAppletExtInfo entity) {
        // Records that share an id produce the same key.
        return entity.getId();
    }

    @Nullable
    @Override
    public FinAppletExtInfo deserialize(@NotNull String content) {
        return getGson().fromJson(content, FinAppletExtInfo.class);
    }
}
