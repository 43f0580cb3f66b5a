package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * The callbacks an API manager hands the APIs for the calls that come through a JS bridge.
 */
object BridgeCallbacks {

    /**
     * Answers one async call through the bridge it came from: the result goes to the call's
     * callback id, its errMsg made "name:ok", "name:fail" or "name:cancel" when the API gave none.
     */
    class JsBridgeCallback(
        override val event: Event,
        val jsBridge: IJSBridge,
        private val apisManager: ApisManager
    ) : ICallback {

        private fun answer(result: JSONObject?, status: String) {
            val data = result ?: JSONObject()
            if (!data.has("errMsg")) {
                data.put("errMsg", "${event.name}:$status")
            }
            apisManager.invokeCallback(jsBridge, event.callbackId, data.toString())
        }

        override fun onSuccess(result: JSONObject?) = answer(result, "ok")

        override fun onFail(result: JSONObject?) = answer(result, "fail")

        override fun onFail() = answer(null, "fail")

        override fun onCancel(result: JSONObject?) = answer(result, "cancel")

        override fun onCancel() = answer(null, "cancel")

        override fun startActivity(intent: Intent?) {
            if (intent != null) {
                apisManager.host.activity.startActivity(intent)
            }
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            if (intent != null) {
                apisManager.startActivityForResult(intent, requestCode, this)
            }
        }
    }
}
