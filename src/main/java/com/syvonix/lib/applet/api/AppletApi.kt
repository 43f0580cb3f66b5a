package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * An API of the SDK's plug-ins: it answers its events with the id of the applet that calls them
 * (JsApiHandler hands in its host's). Called as any other API, it takes the id of the applet that
 * its activity runs.
 */
abstract class AppletApi(context: Context) : BaseApi(context) {

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val appId = (context as? FinAppHomeActivity)?.getAppletContainer()?.appId
        invoke(appId.orEmpty(), event, param, callback)
    }
}
