/*
 * Keeps PrivacySetting objects under "/privacysetting", one key per app id, and parses them with
 * the inherited Gson.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.rest.model.PrivacySetting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PrivacySettingCache extends MemoryCacheStore<PrivacySetting> {

    public PrivacySettingCache(@NotNull Context context) {
        // Unlike the other MemoryCacheStore caches here, this uses the single-argument base
        // constructor and passes no flushImmediately flag.
        super(context);
    }

    @NotNull
    @Override
    public String getSubDirectory() {
        return "/privacysetting";
    }

    @NotNull
    @Override
    public String getKey(@NotNull PrivacySetting entity) {
        return entity.getAppId();
    }

    @Nullable
    @Override
    public PrivacySetting deserialize(@NotNull String content) {
        return getGson().fromJson(content, PrivacySetting.class);
    }
}
