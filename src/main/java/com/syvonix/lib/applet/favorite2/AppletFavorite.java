/*
 * Immutable value pairing a user id and an app id with a boolean state. Equality and hashing cover
 * all three fields, so two records that differ only in state are unequal.
 */
package com.syvonix.lib.applet.favorite2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class AppletFavorite {
    @NotNull
    private final String appId;
    private final boolean state;
    @NotNull
    private final String userId;

    /**
     * Both ids are rejected when null, so the getters always return non-null strings.
     */
    public AppletFavorite(@NotNull String userId, @NotNull String appId, boolean state) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(appId, "appId");
        this.userId = userId;
        this.appId = appId;
        this.state = state;
    }

    @NotNull
    public final String getAppId() {
        return this.appId;
    }

    public final boolean getState() {
        return this.state;
    }

    @NotNull
    public final String getUserId() {
        return this.userId;
    }

    @Override
    @NotNull
    public String toString() {
        // The printed prefix is "AppletFavoriteBean(" rather than the class name.
        StringBuilder builder = new StringBuilder("AppletFavoriteBean(userId=");
        builder.append(this.userId);
        builder.append(", appId=");
        builder.append(this.appId);
        builder.append(", state=");
        builder.append(this.state);
        builder.append(")");
        return builder.toString();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Identical references are equal at once; otherwise the other object must be an
        // AppletFavorite with equal userId, appId and state.
        if (this != obj) {
            if (obj instanceof AppletFavorite) {
                AppletFavorite appletFavorite = (AppletFavorite) obj;
                if (Intrinsics.areEqual(this.userId, appletFavorite.userId) &&
                        Intrinsics.areEqual(this.appId, appletFavorite.appId)) {
                    if (this.state == appletFavorite.state) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String user = this.userId;
        int appIdHash = 0;
        // Hash is 31 * (31 * userId.hashCode() + appId.hashCode()) + (state ? 1 : 0); for userId
        // "a" (97), appId "b" (98) and state true this is 31 * 3105 + 1 = 96256.
        int hashCode = (user != null ? user.hashCode() : 0) * 31;
        String app = this.appId;
        if (app != null) {
            appIdHash = app.hashCode();
        }
        int combined = (hashCode + appIdHash) * 31;
        boolean stateValue = this.state;
        if (stateValue) {
            stateValue = true;
        }
        return combined + (stateValue ? 1 : 0);
    }
}
