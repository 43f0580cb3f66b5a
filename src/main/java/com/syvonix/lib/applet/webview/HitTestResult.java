/*
 * Immutable value pairing an integer hit type with an optional extra string. Equality and hashing
 * both use the two fields together, so two results match only when the type and the extra agree.
 */
package com.syvonix.lib.applet.webview;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @Description 记录被点击的WebView的内部类别和URL
 *
 */
public final class HitTestResult {
    private final int type;
    @Nullable
    private final String extra;

    public HitTestResult(int type, @Nullable String extra) {
        this.type = type;
        this.extra = extra;
    }

    @Nullable
    public final String getExtra() {
        return extra;
    }

    public final int getType() {
        return type;
    }

    @NotNull
    @Override
    public String toString() {
        return "HitTestResult(type=" + type + ", extra=" + extra + ')';
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (other instanceof HitTestResult) {
            HitTestResult otherHitTestResult = (HitTestResult) other;
            if (type != otherHitTestResult.type) {
                return false;
            }
            // Intrinsics.areEqual treats two null extras as equal, so HitTestResult(1, null)
            // equals another HitTestResult(1, null).
            if (!Intrinsics.areEqual(extra, otherHitTestResult.extra)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = type;
        // A null extra contributes 0, so the hash for (type 2, null) is 2; equal objects therefore
        // always get equal hashes, as equals requires.
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }
}
