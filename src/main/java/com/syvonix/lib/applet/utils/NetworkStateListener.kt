package com.syvonix.lib.applet.utils

/** Hears the device's network change: connected or not, and its type as the applet names it. */
interface NetworkStateListener {

    /** networkType: "wifi", "2g", "3g", "4g", "5g", "unknown", or "none" when not connected. */
    fun onNetworkStateChanged(isConnected: Boolean, networkType: String)
}
