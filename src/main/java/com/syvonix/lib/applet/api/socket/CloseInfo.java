/*
 * Value object for a socket close code and reason, with equality and hashing over both fields and
 * a toString labelled "ClosedBean".
 */
package com.syvonix.lib.applet.api.socket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CloseInfo {
    private final int code;
    @NotNull
    private final String reason;

    public CloseInfo(int code, @NotNull String reason) {
        this.code = code;
        this.reason = reason;
    }

    public final int getCode() {
        return this.code;
    }

    @NotNull
    public final String getReason() {
        return this.reason;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClosedBean(code=");
        sb.append(this.code);
        sb.append(", reason=");
        sb.append(this.reason);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Identity returns true at once; otherwise the other object must be a CloseInfo with the
        // same code and an equal reason.
        if (this != other) {
            if (other instanceof CloseInfo) {
                CloseInfo closeInfo = (CloseInfo) other;
                if (this.code == closeInfo.code && (this.reason == null ? closeInfo.reason == null : this.reason.equals(closeInfo.reason))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: code 1000 gives 31000, and the reason's hash is added to that, so two equal
        // objects always hash alike.
        int result = this.code * 31;
        String reason = this.reason;
        return result + (reason != null ? reason.hashCode() : 0);
    }
}
