package com.syvonix.lib.applet.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.common.DeviceInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The receiver of the connectivity broadcast that an applet's host registers: its listeners hear
 * each change of the network's state (the sticky broadcast delivered at registration only records
 * the state the applet starts with).
 */
class NetworkStateMonitor : BroadcastReceiver() {

    private val listeners = CopyOnWriteArrayList<NetworkStateListener>()

    @Volatile
    private var lastState: String? = null

    fun addListener(listener: NetworkStateListener) {
        listeners.addIfAbsent(listener)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val networkType = DeviceInfo.getNetworkType(context) ?: "none"
        val previous = lastState
        lastState = networkType
        if (isInitialStickyBroadcast || previous == networkType) {
            return
        }
        val isConnected = networkType != "none"
        listeners.forEach { it.onNetworkStateChanged(isConnected, networkType) }
    }
}
