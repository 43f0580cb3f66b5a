package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.api.network.NetWorkConfigLoader
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.OkHttpClient
import org.json.JSONObject

object RequestUtils {

    /**
     * Lets the host's network config handler (FinAppConfig's netWorkConfigHandlerClass) adjust
     * the client the API builds; without one the builder stays as it is.
     */
    @JvmStatic
    fun applyNetworkConfig(builder: OkHttpClient.Builder, finAppConfig: FinAppConfig, api: NetWorkAPI): OkHttpClient.Builder {
        NetWorkConfigLoader.loadHandler(finAppConfig.netWorkConfigHandlerClass)?.configOkHttpClient(api, builder)
        return builder
    }

    /**
     * A JSON object's entries as text (a header or form object from the applet); none for null.
     */
    @JvmStatic
    fun convertToMap(json: JSONObject?): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        json?.keys()?.forEach { key -> map[key] = json.opt(key)?.toString().orEmpty() }
        return map
    }
}
