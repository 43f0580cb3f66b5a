/*
 * Parses an API call's params text into a JSONObject before the subclass gets it, and fails the
 * call early when the JSON is bad.
 */
package com.syvonix.lib.applet.interfaces.handler

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import org.json.JSONException
import org.json.JSONObject

/** An async-only ApiHandler of JSON object params (blank params are an empty object). */
abstract class JsonApiHandler : ApiHandler {

    abstract fun handle(event: String, params: JSONObject, callback: ICallback)

    override fun handle(event: String, params: String, callback: ICallback) {
        val json = try {
            if (params.isBlank()) JSONObject() else JSONObject(params)
        } catch (e: JSONException) {
            // Text that is not a JSON object fails with "invalid params", and the subclass handle
            // is never reached; for example, "[1]" throws here and the call fails.
            return callback.onFail(apiFail(event, "invalid params"))
        }
        handle(event, json, callback)
    }

    override fun handleSync(event: String, params: String): String? = null
}
