package com.syvonix.lib.applet.sdk.api

import okhttp3.OkHttpClient

/**
 * The host's network settings for applets, created by class name from the SDK's config.
 */
interface IAppletNetWorkConfigHandler {

    /**
     * Adjusts the HTTP client an applet network API is about to build.
     */
    fun configOkHttpClient(api: NetWorkAPI, builder: OkHttpClient.Builder)
}
