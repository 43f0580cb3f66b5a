package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The base of the API classes: each names its events in apis() and answers them in invoke.
 * The lifecycle calls reach only the APIs that override them.
 */
abstract class BaseApi(val context: Context) : IApi {

    override fun onCreate() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
    }

    override fun onNewIntent(intent: Intent?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
    }

    fun getSuccessRes(event: String): JSONObject = apiOk(event)

    fun getFailureRes(event: String, message: String?): String = apiFail(event, message).toString()
}
