package com.syvonix.lib.applet.interfaces

import android.content.Intent
import org.json.JSONObject

/**
 * An API class: the event names it answers, the call, and the host activity's lifecycle.
 */
interface IApi {
    fun apis(): Array<String>

    fun invoke(event: String, param: JSONObject, callback: ICallback)

    fun onCreate()

    fun onResume()

    fun onPause()

    fun onDestroy()

    fun onNewIntent(intent: Intent?)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback)
}
