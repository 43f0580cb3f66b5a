/*
 * Turns applet lifecycle, page, error, custom and monitoring calls into typed event objects and
 * sends each one through a single private pipeline, recordEvent. That pipeline skips applets whose
 * container is marked offline, adds a user token and network name, converts the event to a
 * ReportEvent and hands it to the first registered callback that accepts it. If that callback's
 * send succeeds but its handling then reports failure, the event is appended to the store for its
 * api url and passed to the storeEvent of every callback. queryEvents and saveEvents read from and
 * remove from that same per-url store, which exists only while the application context is set.
 * Callbacks must be registered before events arrive, because an event recorded while the set is
 * empty is logged and dropped.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.DeviceInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.ApmMonitorEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCustomEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.AppletShareEvent
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.ElementClickEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageLoadEvent
import com.syvonix.lib.applet.modules.report.model.PageLoadEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Each ReportEventStore method builds exactly one event type, and the method names do not match
 * the event kinds. The event class built in each body decides what is recorded. Every path goes
 * through recordEvent, except updateLabeledEvent, which records nothing.
 */
internal class EventRecorder : ReportEventStore {

    /**
     * Contract used by recordEvent: acceptsEvent picks the callback, sendEvent runs next, and
     * handleEvent runs only after a successful send. storeEvent is reached from
     * dispatchReportEvent and is called on every registered callback, not only on the one that
     * sent the event.
     */
    interface ReportEventCallback : ReportEventStore.ReportRecord {

        /**
         * Callbacks are asked in registration order and the first true answer wins, so if accept
         * rules overlap, a later callback never sees the event.
         */
        fun acceptsEvent(event: ReportEvent): Boolean

        /** Only be called when [acceptsEvent] return true. */
        fun sendEvent(event: ReportEvent, onResult: (success: Boolean) -> Unit)

        /** Only be called when [sendEvent] is success. */
        fun storeEvent(event: ReportEvent)

        /**
         * A false result sends the event to dispatchReportEvent for storing; a true result ends
         * the flow for that event.
         */
        fun handleEvent(event: ReportEvent, onResult: (success: Boolean) -> Unit)
    }

    /**
     * mutableSetOf keeps insertion order, which sets which callback is asked first; adding an
     * instance that is already present leaves a single entry.
     */
    private val callbacks: MutableSet<ReportEventCallback> by lazy {
        mutableSetOf<ReportEventCallback>()
    }

    /**
     * Every parameter is left unread, so callers get neither an error nor a record.
     */
    override fun updateLabeledEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        // No event is recorded for this call.
    }

    /**
     * Records an AppletShowEvent with a bare EventPayload; addCommonData still fills net_name on
     * that payload.
     */
    override fun markEventSent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        recordEvent(
            AppletShowEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                fromAppType
            )
        )
    }

    /**
     * Records an AppletHideEvent; the payload takes path before duration, the reverse of the
     * parameter order.
     */
    override fun insertSizedEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        path: String,
        fromAppType: Int
    ) {
        recordEvent(
            AppletHideEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                AppletHideEventPayload(path, duration),
                fromAppType
            )
        )
    }

    /**
     * Records an AppletLaunchEvent with a bare EventPayload.
     */
    override fun updateEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        recordEvent(
            AppletLaunchEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                fromAppType
            )
        )
    }

    /**
     * Records an ElementClickEvent; only the common applet fields are carried and the payload is a
     * bare EventPayload.
     */
    override fun deleteEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        recordEvent(
            ElementClickEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                fromAppType
            )
        )
    }

    /**
     * Records a PageHideEvent whose payload is built in the order pageId, duration, pagePath.
     */
    override fun insertTimedFullEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        duration: Long,
        fromAppType: Int
    ) {
        recordEvent(
            PageHideEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                PageHideEventPayload(
                    pageId,
                    duration,
                    pagePath
                ),
                fromAppType
            )
        )
    }

    /**
     * Builds the same argument shape as the page-hide method, but as a PageLoadEvent, so the event
     * class is the only thing that tells the two apart.
     */
    override fun updateTimedFullEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        duration: Long,
        fromAppType: Int
    ) {
        recordEvent(
            PageLoadEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                PageLoadEventPayload(
                    pageId,
                    duration,
                    pagePath
                ),
                fromAppType
            )
        )
    }

    /**
     * Records an AppletStartEvent; the payload order is desc, duration, startType, path, which
     * differs from the parameter order.
     */
    override fun insertDetailedEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        duration: Long,
        desc: String,
        timestamp: Long,
        startType: String,
        path: String,
        fromAppType: Int
    ) {
        recordEvent(
            AppletStartEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartEventPayload(
                    desc,
                    duration,
                    startType,
                    path
                ),
                fromAppType
            )
        )
    }

    /**
     * Records an AppletStartFailEvent that carries only desc in its payload.
     */
    override fun insertLabeledEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        recordEvent(
            AppletStartFailEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartFailEventPayload(desc),
                fromAppType
            )
        )
    }

    /**
     * Records an AppletShareEvent with a bare EventPayload.
     */
    override fun insertEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        recordEvent(
            AppletShareEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                fromAppType
            )
        )
    }

    /**
     * Records a PageShowEvent; unlike the page hide and load events, its payload has no duration.
     */
    override fun insertFullEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        recordEvent(
            PageShowEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                PageShowEventPayload(pageId, pagePath),
                fromAppType
            )
        )
    }

    /**
     * Records an AccessExceptionEvent whose payload holds the accessed url and desc.
     */
    override fun updateFullEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long,
        fromAppType: Int
    ) {
        recordEvent(
            AccessExceptionEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                AccessExceptionEventPayload(url, desc),
                fromAppType
            )
        )
    }

    /**
     * Records an AppletCloseEvent; startTime goes into the payload, while timestamp stays the
     * event's own time.
     */
    override fun insertTimedEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        startTime: Long,
        path: String,
        fromAppType: Int
    ) {
        recordEvent(
            AppletCloseEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                AppletCloseEventPayload(startTime, duration, path),
                fromAppType
            )
        )
    }

    /**
     * Records an ApmMonitorEvent, whose constructor takes eventType and eventName ahead of
     * timestamp and takes parsed JSON instead of an EventPayload.
     */
    override fun insertFullPathEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String,
        fromAppType: Int
    ) {
        // Parsing runs before recordEvent and outside its try block, so malformed JSON throws back
        // to the caller and nothing is recorded.
        val eventData = gSon.fromJson(payload, JsonObject::class.java)

        recordEvent(
            ApmMonitorEvent(
                eventType,
                eventName,
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                eventData,
                fromAppType
            )
        )
    }

    /**
     * Records an AppletCustomEvent; the parsed custom data goes in as the last constructor
     * argument, after fromAppType.
     */
    override fun insertPathEvent(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        customData: String,
        fromAppType: Int
    ) {
        // A bare EventPayload is used so that addCommonData can still attach net_name to this
        // event.
        val payload = EventPayload()
        // As with the monitoring event, a parse error here escapes to the caller, because this
        // line is not inside recordEvent's try block.
        val eventData = gSon.fromJson(customData, JsonObject::class.java)
        recordEvent(
            AppletCustomEvent(
                timestamp,
                appletId,
                appletVersion,
                appletSequence,
                isGrayVersion,
                frameworkVersion,
                organId,
                apiUrl,
                payload,
                fromAppType,
                eventData
            )
        )
    }

    /**
     * Changes the event in place. A non-empty configured userId is replaced with the token
     * produced from it, while a missing or empty one leaves event.userId untouched. The network
     * name is added only when the payload is an EventPayload.
     */
    private fun addCommonData(event: Event<*>) {
        val finAppletInfo = FinAppClient.finAppConfig
        val userId = finAppletInfo?.userId
        if (!userId.isNullOrEmpty()) {
            event.userId = FinAppClient.appletApiManager.generateTokenWithOriginText(userId)
        }
        val payload = event.payload
        if (payload is EventPayload) {
            val application = FinAppClient.application
            if (application != null) {
                // A null network type leaves net_name unset; otherwise the value is lowercased
                // with the device's default locale before it is stored.
                DeviceInfo.getNetworkType(application)?.toLowerCase(Locale.getDefault())?.let {
                    payload.net_name = it
                }
            } else {
                // The event still goes on without a network name; only this warning marks the gap.
                FLog.w(TAG, "addCommonDataToEvent, context is null")
            }
        }
    }

    /**
     * The steps run in a fixed order: offline check, common data, callback check, conversion, then
     * send. The check comes first so that events from offline applets are never enriched or sent.
     * Exceptions from the callbacks' onResult lambdas are caught here only if they run before
     * sendEvent returns.
     */
    private fun recordEvent(event: Event<*>) {
        try {
            if (isAppletOffline(event)) {
                return
            }
            addCommonData(event)
            FLog.d(TAG, "record $event")
            // Nothing is stored in this case, so an event recorded before any registration is
            // lost.
            if (callbacks.isEmpty()) {
                FLog.d(TAG, "record callbacks is empty")
                return
            }
            // Conversion comes after addCommonData, so whatever toReportEvent reads already has
            // the token and network name set.
            val reportEvent = event.toReportEvent()
            // find returns the first accepting callback; when none accepts, the method returns and
            // the event is neither sent nor stored.
            val callback = callbacks.find {
                it.acceptsEvent(reportEvent)
            } ?: return
            // Only the first accepting callback sends the event; if handling it then fails, the event is stored.
            callback.sendEvent(reportEvent) { success ->
                if (success) {
                    // handleEvent runs only when the send succeeded; a failed send ends here with
                    // no storing and no retry.
                    callback.handleEvent(reportEvent) { success ->
                        if(!success) {
                            // This is the only route by which a recorded event reaches the store.
                            dispatchReportEvent(reportEvent)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The exception is printed and logged but not rethrown, so every public record method
            // returns normally even when recording fails.
            e.printStackTrace()
            FLog.w(TAG, "record error", e)
        }
    }

    /**
     * Only a FinAppHomeActivity is checked. A missing activity or any other activity type counts
     * as online, so its events still go through.
     */
    private fun isAppletOffline(event: Event<*>): Boolean {
        val activity = FinAppEnv.getAppletActivity(event.applet_id)
        if (activity is FinAppHomeActivity) {
            return activity.getAppletContainer().finAppInfo.finStoreConfig.isOffline
        }
        return false
    }

    /**
     * The two try blocks are separate, so a failure to append to the store does not stop the
     * callbacks from running. Inside the loop, though, an exception from one callback's storeEvent
     * skips every callback after it.
     */
    private fun dispatchReportEvent(event: ReportEvent): Unit {
        FLog.d(TAG, "recordReportEvent : $event")
        try {
            // The store is chosen by the event's apiUrl; if there is no application context,
            // getStoreManager returns null and the append is skipped.
            getStoreManager()?.getApiUrlStore(event.apiUrl)?.appendEvent(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            callbacks.forEach { callback ->
                callback.storeEvent(event)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.w(TAG, "recordReportEvent error", e)
        }
    }

    /**
     * Only ReportEventCallback instances are kept; any other ReportRecord is ignored without a log
     * line.
     */
    override fun <T : ReportEventStore.ReportRecord> registerCallback(callback: T) {
        if (callback is ReportEventCallback) {
            callbacks.add(callback)
        }
    }

    /**
     * Returns at most limit events in loadDefault order; for example, with 50 stored and a limit
     * of 20, the first 20 come back. A negative limit makes take throw, which is caught and
     * returns null. A missing context or store also gives null.
     */
    override fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>? {
        return try {
            getStoreManager()?.getApiUrlStore(apiServer)?.loadDefault()?.take(limit)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Despite the name, the given events are removed from the per-url store; any exception is
     * printed and the call returns normally.
     */
    override fun saveEvents(apiServer: String, events: List<ReportEvent>) {
        try {
            getStoreManager()?.getApiUrlStore(apiServer)?.removeEntities(events)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The manager comes from the application context; when that context is null, a warning is
     * logged and null is returned, so every store call above becomes a no-op.
     */
    private fun getStoreManager(): StoreManager? {
        return FinAppClient.application?.let {
            StoreManager.getOrCreateInstance(it)
        } ?: let {
            FLog.w(TAG, "getStoreManager failed, context is null")
            null
        }
    }

    companion object {
        /**
         * This tag is used for every log line written by this recorder.
         */
        private const val TAG = "EventRecorder"
    }
}
