/*
 * Keeps applet performance entries in a bounded in-memory buffer, forwards each to the log
 * delegate, and pushes matching entries to the service JS bridge when observing is enabled. Timed
 * events pair a traceEventStart, held in pendingTraces, with a later traceEventEnd that derives
 * the duration and then goes through addPerformance. Both lists are CopyOnWriteArrayList, and
 * buffer trimming is also synchronized on performances.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.LogDelegateManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import java.util.concurrent.CopyOnWriteArrayList

class PerformanceManagerImpl(private val host: Host) : IAppletPerformanceManager {

    companion object {
        private const val TAG = "PerformanceManagerImpl"
    }

    private var observerEnabled = false
    /**
     * Null or empty means every entry type is observed; see notifyObserver.
     */
    private var observedEntryTypes: List<String>? = null

    private val performances = CopyOnWriteArrayList<Performance>()
    private val pendingTraces = CopyOnWriteArrayList<Performance>()

    /**
     * Caps only entries whose isInnerEntry is false; inner entries never count toward it.
     */
    private var bufferSize = 30

    override fun addPerformance(performance: Performance) {
        val sLazyLoadTime =
            if (performance.lazyLoadTime != null) " lazyLoadTime:${performance.lazyLoadTime}" else ""
        FLog.d(
            TAG,
            "addPerformance: ${performance.entryType} ${performance.name}" +
                " ${performance.duration}$sLazyLoadTime"
        )
        synchronized(performances) {
            // Inner entries never trigger eviction, and an empty buffer has nothing to trim.
            if (performances.isNotEmpty() && !performance.isInnerEntry) {
                // 超出缓冲区大小时淘汰最早的数据
                var count = performances.count {
                    // 识别自定义统计数据
                    !it.isInnerEntry
                }
                // Removes from the head until the custom count drops below bufferSize, removing
                // any inner entries ahead of them too; with bufferSize 30 and 30 custom entries
                // stored, one removal of a custom entry brings the count to 29 before the add.
                while (performances.isNotEmpty() && count >= bufferSize) {
                    val first = performances.removeAt(0)
                    if (!first.isInnerEntry) {
                        count--
                    }
                }
            }
            performances.add(performance)
        }
        LogDelegateManager.addPerformance(host.finAppInfo, performance)
        notifyObserver(performance)
    }

    override fun enablePerformanceObserver(enabled: Boolean, entryTypes: List<String>) {
        this.observerEnabled = enabled
        this.observedEntryTypes = entryTypes
    }

    override fun setPerformanceBufferSize(size: Int) {
        bufferSize = size
    }

    override fun getPerformanceList(): List<Performance> {
        return performances.toList()
    }

    override fun traceEventEnd(performance: Performance) {
        // The first pending start in insertion order with the same entryType and name wins; a null
        // tag on the end event matches a start with any tag.
        val pending = pendingTraces.find {
            it.entryType == performance.entryType && it.name == performance.name &&
                (performance.tag == null || it.tag == performance.tag)
        }
        if (pending != null) {
            // The end event carries its own timestamp in startTime: a start at 1000 and an end at
            // 1250 give duration 250, and startTime is reset to 1000. A missing startTime counts
            // as 0.
            performance.duration =
                (performance.startTime ?: 0L) - (pending.startTime ?: 0L)
            performance.startTime = pending.startTime
            // Only route navigation ends inherit the referrer page id and path from their start
            // event.
            if (performance.entryType == "navigation" && performance.name == "route") {
                performance.referrerPageId = pending.referrerPageId
                performance.referrerPath = pending.referrerPath
            }
            pendingTraces.remove(pending)
        }
        val sLazyLoadTime =
            if (performance.lazyLoadTime != null) " lazyLoadTime:${performance.lazyLoadTime}" else ""
        FLog.d(
            TAG,
            "trace event end: ${performance.entryType} ${performance.name}" +
                " ${performance.duration}$sLazyLoadTime"
        )
        addPerformance(performance)
    }

    override fun traceEventStart(performance: Performance) {
        FLog.d(
            TAG,
            "trace event start: ${performance.entryType} ${performance.name}" +
                " ${performance.startTime}"
        )
        // Stays pending until a matching end arrives; an unmatched start is never removed.
        pendingTraces.add(performance)
    }

    private fun notifyObserver(performance: Performance) {
        if (!observerEnabled) {
            return
        }
        if (performance.isInnerEntry) {
            return
        }
        val observedEntryTypes = observedEntryTypes
        // The field is copied to a local so the null check and the contains test read the same
        // list.
        if (observedEntryTypes != null
            && observedEntryTypes.isNotEmpty()
            && !observedEntryTypes.contains(performance.entryType)
        ) {
            return
        }
        // The payload wraps a single serialized entry in a data array.
        host.sendToServiceJSBridge("onPerformanceObserver", "{\"data\":[${gSon.toJson(performance)}]}")
    }

}
