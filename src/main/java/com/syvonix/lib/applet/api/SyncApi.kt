package com.syvonix.lib.applet.api

import android.content.Context
import org.json.JSONObject

/**
 * An API that also answers events synchronously: invoke(event, param) returns the result's JSON
 * text, or null for an event it does not answer that way.
 */
abstract class SyncApi(context: Context) : BaseApi(context) {

    abstract fun invoke(event: String, param: JSONObject): String?

    fun getSuccessRes(event: String): JSONObject = apiOk(event)

    fun getFailureRes(event: String, message: String?): String = apiFail(event, message).toString()
}
