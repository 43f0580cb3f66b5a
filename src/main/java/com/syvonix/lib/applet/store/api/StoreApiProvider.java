/*
 * Hands out RequestClient proxies built from StoreApiClient's cached v1 or v2 Retrofit; each call
 * creates a new proxy over the shared instance.
 */
package com.syvonix.lib.applet.store.api;

import com.syvonix.lib.applet.store.StoreApiClient;

import org.jetbrains.annotations.NotNull;

public final class StoreApiProvider {

    @NotNull
    public static final RequestClient getV1Api() {
        return StoreApiClient.retrofitV1(StoreApiClient.INSTANCE).create(RequestClient.class);
    }

    @NotNull
    public static final RequestClient getV2Api() {
        return StoreApiClient.retrofitV2(StoreApiClient.INSTANCE).create(RequestClient.class);
    }
}
