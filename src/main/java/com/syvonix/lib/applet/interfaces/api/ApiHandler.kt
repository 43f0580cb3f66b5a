package com.syvonix.lib.applet.interfaces.api

import com.syvonix.lib.applet.interfaces.ICallback

/**
 * Answers one API event of an ApiModule, from the params' JSON text: handle answers through the
 * callback, handleSync returns the result's JSON text (null when the event has no sync answer).
 */
interface ApiHandler {

    fun handle(event: String, params: String, callback: ICallback)

    fun handleSync(event: String, params: String): String?
}
