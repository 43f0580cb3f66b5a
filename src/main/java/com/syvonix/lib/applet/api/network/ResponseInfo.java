/*
 * Immutable holder that pairs a response's cookie array with its header object; getters return the
 * same instances passed in, so changes made through them show in the holder.
 */
package com.syvonix.lib.applet.api.network;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseInfo {
    @NotNull
    private final JSONArray cookies;
    @NotNull
    private final JSONObject header;

    public ResponseInfo(@NotNull JSONArray cookies, @NotNull JSONObject header) {
        this.cookies = cookies;
        this.header = header;
    }

    @NotNull
    public final JSONArray getCookies() {
        return this.cookies;
    }

    @NotNull
    public final JSONObject getHeader() {
        return this.header;
    }
}
