package com.syvonix.lib.applet.interfaces.api

import android.content.Intent
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * A game API module: the events it answers are the keys of apiHandlers(), each call goes to the
 * handler of its event. The lifecycle calls reach the modules that override them.
 */
interface ApiModule {

    fun apiHandlers(): Map<String, ApiHandler> = emptyMap()

    fun apis(): Array<String> = apiHandlers().keys.toTypedArray()

    fun onCreate() {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onDestroy() {
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback?) {
    }

    fun onNewIntent(intent: Intent?) {
    }

    /** An event with no handler fails. */
    fun handleApi(event: String, params: String, callback: ICallback) {
        val handler = apiHandlers()[event] ?: return callback.onFail(apiFail(event, "not supported"))
        handler.handle(event, params, callback)
    }

    /** Null for an event with no handler. */
    fun handleApiSync(event: String, params: String): String? =
        apiHandlers()[event]?.handleSync(event, params)

    /** A module is called through handleApi and handleApiSync only. */
    fun invoke(event: String?, data: JSONObject?, callback: ICallback?): Nothing =
        throw UnsupportedOperationException("$event: call handleApi")
}
