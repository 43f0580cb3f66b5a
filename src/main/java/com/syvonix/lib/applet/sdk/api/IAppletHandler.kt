package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * What the host app tells the SDK about an applet; the host hands its implementation to
 * FinAppClient.
 */
interface IAppletHandler {

    /** Facts about this user or device for the store's gray-release rules; null for none. */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?
}
