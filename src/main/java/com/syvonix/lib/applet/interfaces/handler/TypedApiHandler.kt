/*
 * Reads an API call's params text into an object of the given class with the shared Gson instance,
 * then passes it to the subclass; malformed JSON fails the call.
 */
package com.syvonix.lib.applet.interfaces.handler

import com.google.gson.JsonParseException
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.modules.common.gSon

/** An async-only ApiHandler whose params' JSON is read into an instance of type (blank is "{}"). */
abstract class TypedApiHandler<T>(private val type: Class<T>) : ApiHandler {

    abstract fun handle(event: String, params: T, callback: ICallback)

    override fun handle(event: String, params: String, callback: ICallback) {
        val typed = try {
            // Gson returns null for an empty string, so mapping blank text to "{}" gives the
            // subclass an instance instead of a null.
            gSon.fromJson(params.ifBlank { "{}" }, type)
        } catch (e: JsonParseException) {
            return callback.onFail(apiFail(event, "invalid params"))
        }
        handle(event, typed, callback)
    }

    override fun handleSync(event: String, params: String): String? = null
}
