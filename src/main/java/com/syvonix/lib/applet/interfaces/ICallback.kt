package com.syvonix.lib.applet.interfaces

import android.content.Intent
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * Takes an API's answer for the event it was called with.
 */
interface ICallback {
    val event: Event

    fun onSuccess(result: JSONObject?)

    fun onFail(result: JSONObject?)

    fun onFail()

    fun onCancel(result: JSONObject?)

    fun onCancel()

    fun startActivity(intent: Intent?)

    fun startActivityForResult(intent: Intent?, requestCode: Int)
}
