package com.syvonix.lib.applet.api.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class LocalIpApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("getLocalIPAddress")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getLocalIPAddress" -> getLocalIp(event, callback)
        }
    }

    private fun getLocalIp(event: String, callback: ICallback) {
        var localip: String
        var netmask = "255.255.255.255"
        System.currentTimeMillis()
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // ipAddress holds the first octet in its lowest byte, so each further octet is taken
            // by shifting 8 more bits; 0x0100A8C0 gives 192.168.0.1.
            wifiInfo.ipAddress.let {
                localip = String.format(
                    "%d.%d.%d.%d",
                    it and 0xFF,
                    (it shr 8) and 0xFF,
                    (it shr 16) and 0xFF,
                    (it shr 24) and 0xFF
                )
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                wifiManager.dhcpInfo.netmask.let {
                    netmask = String.format(
                        "%d.%d.%d.%d",
                        it and 0xFF,
                        (it shr 8) and 0xFF,
                        (it shr 16) and 0xFF,
                        (it shr 24) and 0xFF
                    )
                }
            } else {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
                linkProperties?.linkAddresses?.forEach {
                    // Only an address whose host string equals the dotted localip sets the
                    // netmask, so IPv6 entries are passed over.
                    if (it.address.hostAddress == localip) {
                        netmask = prefixToNetmask(it.prefixLength)
                    }
                }
            }
        } catch (e: Exception) {
            localip = "0.0.0.0"
            FLog.e("NetworkModule", "get local ip address failure", e)
        }
        System.currentTimeMillis()

        callback.onSuccess(apiOk(event).apply {
            put("localip", localip)
            put("netmask", netmask)
        })
    }

    // Turns a prefix length into a dotted netmask, e.g. 24 -> 255.255.255.0
    private fun prefixToNetmask(prefixLength: Int): String {
        // An all-ones value shifted left by the number of host bits clears those bits, so a prefix
        // of 24 gives 0xFFFFFF00.
        var mask = -0x1 shl (32 - prefixLength)
        val result = IntArray(4) {
            val num = mask and 0xFF
            mask = mask shr 8
            num
        }
        // result[0] holds the lowest byte, so the indices are read in reverse to print the highest
        // byte first.
        return "${result[3]}.${result[2]}.${result[1]}.${result[0]}"
    }
}
