package com.syvonix.lib.applet.modules.profiler

import com.syvonix.lib.applet.main.event.AppletEvent
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Keeps the launch events of an applet in the order they came, each with the package it belongs to
 * (null for the applet's own events), and logs the time since the applet's first event.
 */
class FinAppletPerformanceProfiler {

    companion object {
        private const val TAG = "PerformanceProfiler"
    }

    private val events = ArrayList<Pair<AppletEvent, String?>>()

    @Synchronized
    fun append(event: AppletEvent, packName: String? = null) {
        val first = events.firstOrNull { it.first.appId == event.appId }?.first
        events.add(event to packName)
        val sinceFirst = if (first == null) 0 else event.timestamp - first.timestamp
        FLog.d(TAG, "${event.appId} ${event.name}${packName?.let { " ($it)" } ?: ""} +${sinceFirst}ms")
    }
}
