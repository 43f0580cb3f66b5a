/*
 * Turns tracking calls into AppletEvent records and appends them to one lazily created
 * FinAppletPerformanceProfiler, optionally tagged with a package name.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

class EventReporter : IEventReporter {

    /**
     * Created on the first report and reused by every later call.
     */
    val finAppletPerformanceProfiler by lazy {
        FinAppletPerformanceProfiler()
    }

    fun reportEvent(appId: String, eventName: String, timestamp: Long) {
        finAppletPerformanceProfiler.append(AppletEvent(appId, eventName, timestamp))
    }

    fun reportEventWithPackage(appId: String, packName: String, eventName: String, timestamp: Long
    ) {
        finAppletPerformanceProfiler.append(
                AppletEvent(appId, eventName, timestamp), packName
        )
    }

}
