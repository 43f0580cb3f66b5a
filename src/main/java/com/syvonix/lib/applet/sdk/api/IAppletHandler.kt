package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import org.json.JSONObject

/**
 * What the host app tells the SDK about an applet; the host hands its implementation to
 * FinAppClient.
 */
interface IAppletHandler {

    /** Facts about this user or device for the store's gray-release rules; null for none. */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    /**
     * The config a web-view page's JS-SDK asks for (its jssdkConfig call, with the page's
     * params). A host that does not implement it has none: the page is told it failed.
     */
    fun getJSSDKConfig(param: JSONObject, callback: IAppletCallback) {
        callback.onFailure()
    }

    /** The host's answer to one of these calls. */
    interface IAppletCallback {
        fun onSuccess(result: JSONObject?)

        fun onFailure()

        fun onCancel()
    }
}
