/*
 * Returns the host's finStoreConfig to the getFinstoreConfig caller. It serializes the config with
 * gSon, parses the text back into a JSONObject and passes that to the callback. An empty string or
 * any failure along the way reports onFail.
 */
package com.syvonix.lib.applet.api.finstore

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONObject

class FinstoreConfigApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            GET_FINSTORE_CONFIG
        )
    }
    
    /**
     * Any other event is ignored and the callback is not called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            GET_FINSTORE_CONFIG -> {
                sendFinstoreConfig(callback)
            }
        }
    }

    private fun sendFinstoreConfig(callback: ICallback) {
        try {
            // If the serialized text is not a JSON object, the JSONObject constructor throws. The
            // catch below turns that into onFail.
            val storeConfig = gSon.toJson(host.finStoreConfig)
            if (storeConfig.isEmpty()) {
                callback.onFail()
            } else {
                val finstoreConfig = JSONObject(storeConfig)
                callback.onSuccess(finstoreConfig)
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    companion object {
        private const val GET_FINSTORE_CONFIG = "getFinstoreConfig"
    }

}
