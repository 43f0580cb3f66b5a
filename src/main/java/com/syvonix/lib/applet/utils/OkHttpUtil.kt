package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.setCookieJar
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The HTTP client an applet's requests go out on: one per applet, with its cookies, and the
 * header helpers its network APIs share.
 */
class OkHttpUtil(private val host: Host) {

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .setCookieJar(host.activity, host.appId)
            .build()
    }

    companion object {
        private const val TAG = "OkHttpUtil"
        private const val DEFAULT_TIMEOUT_SECONDS = 60L

        /** The applet's header object as header names to values; a null or bad value is left out. */
        @JvmStatic
        fun toHeaderMap(header: JSONObject?): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            header?.keys()?.forEach { key ->
                val value = header.opt(key)
                if (key.isNotBlank() && value != null && value != JSONObject.NULL) {
                    map[key] = value.toString()
                }
            }
            FLog.d(TAG, "toHeaderMap: ${map.keys}")
            return map
        }
    }
}
