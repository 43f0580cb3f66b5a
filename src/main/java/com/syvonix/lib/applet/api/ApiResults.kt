package com.syvonix.lib.applet.api

import org.json.JSONObject

/**
 * The result object an API hands to its callback: errMsg is "event:ok", or "event:fail" followed by
 * a space and the reason when one is given.
 */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

fun apiFail(event: String, message: String? = null): JSONObject =
    JSONObject().put("errMsg", if (message.isNullOrEmpty()) "$event:fail" else "$event:fail $message")
