package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

object CellularNetworkUtils {

    private const val REQUEST_TIMEOUT_MS = 5000L

    private fun connectivity(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The network the device uses now is the cellular one. */
    @JvmStatic
    fun isCellularNetworkActive(context: Context): Boolean {
        val manager = connectivity(context)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /** A cellular network is up beside the active one. */
    @JvmStatic
    fun isCellularNetworkEnabled(context: Context): Boolean {
        val manager = connectivity(context)
        return manager.allNetworks.any {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }

    /**
     * Asks the system for the cellular network; the callback gets it, or null when it is not
     * given within five seconds. It is called once: with the network on the system's callback
     * thread, where the caller may use it until the callback returns and the request is released,
     * or with null on the main thread.
     */
    @JvmStatic
    fun requestCellularNetwork(context: Context, callback: (Network?) -> Unit) {
        val manager = connectivity(context)
        val handler = Handler(Looper.getMainLooper())
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        val answered = AtomicBoolean()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (answered.compareAndSet(false, true)) {
                    callback(network)
                    manager.unregisterNetworkCallback(this)
                }
            }

            override fun onUnavailable() {
                handler.post {
                    if (answered.compareAndSet(false, true)) {
                        callback(null)
                    }
                }
            }
        }
        manager.requestNetwork(request, networkCallback)
        handler.postDelayed({
            if (answered.compareAndSet(false, true)) {
                manager.unregisterNetworkCallback(networkCallback)
                callback(null)
            }
        }, REQUEST_TIMEOUT_MS)
    }
}
