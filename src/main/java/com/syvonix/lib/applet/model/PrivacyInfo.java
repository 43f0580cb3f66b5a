/*
 * Mutable holder for privacy-policy display data: a default name and content, a custom name and
 * URL, and an update time. Each string field starts as the empty string and each string setter
 * throws on null, so the getters never return null. updateTime starts at 0 and is stored as given,
 * with no range check.
 */
package com.syvonix.lib.applet.model;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class PrivacyInfo {
    @NotNull
    private String defaultPrivacyName = "";
    @NotNull
    private String defaultPrivacyContent = "";
    @NotNull
    private String customPrivacyName = "";
    @NotNull
    private String customPrivacyUrl = "";
    /**
     * No unit or meaning is attached to this value here; it is stored and returned unchanged.
     */
    private long updateTime;

    @NotNull
    public final String getCustomPrivacyName() {
        return this.customPrivacyName;
    }

    @NotNull
    public final String getCustomPrivacyUrl() {
        return this.customPrivacyUrl;
    }

    @NotNull
    public final String getDefaultPrivacyContent() {
        return this.defaultPrivacyContent;
    }

    @NotNull
    public final String getDefaultPrivacyName() {
        return this.defaultPrivacyName;
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }

    public final void setCustomPrivacyName(@NotNull String customPrivacyName) {
        // The null check throws before the assignment, so a failed call leaves the previous value
        // in place; the same holds for each string setter below.
        Intrinsics.checkNotNullParameter(customPrivacyName, "<set-?>");
        this.customPrivacyName = customPrivacyName;
    }

    public final void setCustomPrivacyUrl(@NotNull String customPrivacyUrl) {
        Intrinsics.checkNotNullParameter(customPrivacyUrl, "<set-?>");
        this.customPrivacyUrl = customPrivacyUrl;
    }

    public final void setDefaultPrivacyContent(@NotNull String defaultPrivacyContent) {
        Intrinsics.checkNotNullParameter(defaultPrivacyContent, "<set-?>");
        this.defaultPrivacyContent = defaultPrivacyContent;
    }

    public final void setDefaultPrivacyName(@NotNull String defaultPrivacyName) {
        Intrinsics.checkNotNullParameter(defaultPrivacyName, "<set-?>");
        this.defaultPrivacyName = defaultPrivacyName;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
