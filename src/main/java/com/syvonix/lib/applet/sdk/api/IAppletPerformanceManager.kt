package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.sdk.model.Performance

/** The performance entries of one running applet: traces, the buffer and the script's observer. */
interface IAppletPerformanceManager {

    fun addPerformance(performance: Performance)

    fun enablePerformanceObserver(enabled: Boolean, entryTypes: List<String>)

    fun setPerformanceBufferSize(size: Int)

    fun getPerformanceList(): List<Performance>

    /** Opens a trace; the matching traceEventEnd turns it into one entry with its duration. */
    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)
}
