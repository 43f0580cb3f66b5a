package com.syvonix.lib.applet.interfaces.api

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONException
import org.json.JSONObject

/**
 * An ApiHandler that takes its params as a JSON object (empty when the text is blank or not an
 * object). A call answered only in one form is answered in the other through it: an async call
 * gets the sync result (success when its errMsg ends in ":ok"), a sync call of an async-only
 * event fails.
 */
abstract class ApiHandlerAdapter : ApiHandler {

    open fun handle(event: String, data: JSONObject, callback: ICallback) {
        val result = handleSync(event, data)?.let { toJson(it) }
        when {
            result == null -> callback.onFail(apiFail(event, "not supported"))
            result.optString("errMsg").endsWith(":ok") -> callback.onSuccess(result)
            else -> callback.onFail(result)
        }
    }

    open fun handleSync(event: String, data: JSONObject): String? = apiFailString(event, "not supported")

    final override fun handle(event: String, params: String, callback: ICallback) {
        handle(event, toJson(params) ?: JSONObject(), callback)
    }

    final override fun handleSync(event: String, params: String): String? =
        handleSync(event, toJson(params) ?: JSONObject())

    private fun toJson(text: String): JSONObject? = try {
        if (text.isBlank()) null else JSONObject(text)
    } catch (e: JSONException) {
        null
    }
}
