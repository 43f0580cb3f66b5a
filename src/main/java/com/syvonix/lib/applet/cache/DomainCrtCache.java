/*
 * Stores DomainCrt entries per organization, giving the inherited ListCachingStore an item key, a
 * sub-directory and Gson parsing.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.DomainCrt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DomainCrtCache extends ListCachingStore<DomainCrt> {

    @NotNull
    private final String organId;

    public DomainCrtCache(@NotNull Context context, @NotNull String organId) {
        super(context);
        this.organId = organId;
    }

    @NotNull
    @Override
    public String getItemKey(@NotNull DomainCrt entity) {
        // The domain alone is the key, so two certificates with the same domain give one key
        // within an organization.
        String domain = entity.getDomain();
        return domain;    }

    @NotNull
    @Override
    public String getSubDirectory() {
        // For example, organId "org1" gives "/domaincrt/org1", which keeps each organization's
        // entries apart.
        return "/domaincrt/" + organId;    }

    @Nullable
    @Override
    public DomainCrt deserializeItem(@NotNull String content) {
        return getGson().fromJson(content, DomainCrt.class);
    }

}
