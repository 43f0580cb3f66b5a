package com.syvonix.lib.applet.jsbridge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What JSBridgeInvoker hands the calls of a WebView's JavaScript to: the service's or a page's
 * invokeHandler (sync, then async with a callback id), publishHandler, and an H5 page's
 * webInvokeHandler and webPublishHandler.
 */
public interface IJSBridge {

    @NotNull
    String getBridgeTag();

    /**
     * A non-empty result answers the call at once; null or empty sends it on to invokeAsync.
     */
    @Nullable
    String invokeSync(@Nullable String event, @Nullable String params);

    void invokeAsync(@Nullable String event, @Nullable String params, @NotNull String callbackId);

    void publish(@Nullable String event, @Nullable String params, @Nullable String viewIds);

    void webInvoke(@Nullable String event, @Nullable String params, @NotNull String callbackId);

    void webPublish(@Nullable String event, @Nullable String params, @Nullable String viewIds);
}
