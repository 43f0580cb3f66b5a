package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONException
import org.json.JSONObject

/**
 * An API that also answers events synchronously: invoke(event, param) returns the result's JSON
 * text, or null for an event it does not answer that way.
 */
abstract class SyncApi(context: Context) : BaseApi(context) {

    abstract fun invoke(event: String, param: JSONObject): String?

    /**
     * An event called asynchronously is answered with its sync result: success when its errMsg
     * ends in ":ok", else failure; an event with no sync result fails.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val result = invoke(event, param)?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                null
            }
        }
        when {
            result == null -> callback.onFail()
            result.optString("errMsg").endsWith(":ok") -> callback.onSuccess(result)
            else -> callback.onFail(result)
        }
    }

    /**
     * The form JsApiHandler calls after the plain one for a web-view page's plug-in call, with the
     * applet's id: the plain form has answered already, so a sync API does nothing more here.
     */
    open fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
    }
}
