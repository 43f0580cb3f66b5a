package com.syvonix.lib.applet.modules.common

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import org.json.JSONObject

/**
 * The network readings the applet is told about: the network type and whether it is weak (no
 * connection, or a 2G/3G one).
 */
object DeviceInfo2 {

    /**
     * The network type of the application the SDK was set up with; null before that or with no
     * connection.
     */
    @JvmStatic
    fun getDeviceInfo(): String? = FinAppClient.application?.let { DeviceInfo.getNetworkType(it) }

    @JvmStatic
    fun getNetworkType(context: Context): String? = DeviceInfo.getNetworkType(context)

    @JvmStatic
    fun isWeakNetwork(context: Context): Boolean = when (DeviceInfo.getNetworkType(context)) {
        null, "2g", "3g" -> true
        else -> false
    }

    @JvmStatic
    fun getCurrentStatus(context: Context): Boolean = isWeakNetwork(context)

    /**
     * What onWeakNetworkChange and window.__networkStatus carry: {"weakNet":true|false}.
     */
    @JvmStatic
    fun getWeakNetworkInfo(weakNetwork: Boolean): JSONObject = JSONObject().put("weakNet", weakNetwork)
}
