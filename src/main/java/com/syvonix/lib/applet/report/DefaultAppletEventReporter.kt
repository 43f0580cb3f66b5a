/*
 * Implements ReportEventStore by turning each insert, update, delete and mark call into a named
 * cross-process record call, instead of storing anything locally. Every event method follows one
 * path. It looks up the applet's FinAppHomeActivity through FinAppEnv by appletId and reads the
 * container's finAppInfo. It merges the passed common fields with values from that info, then
 * calls invokeAidlServerApi with a name that matches the record function called inside its block.
 * The class keeps no state of its own; the applet info held by the live activity is the only
 * shared source, and nothing happens when no activity is found for the id.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.orDefault

/**
 * Forwards applet events over IPC. Only release applets that are not offline are recorded.
 */
class DefaultAppletEventReporter : ReportEventStore {

    /**
     * Has an empty body, so a callback handed in here is neither kept nor invoked by this class.
     */
    override fun <T : ReportEventStore.ReportRecord> registerCallback(callback: T) {

    }

    /**
     * Empty body: the given list is not saved here, and events leave this class only through the
     * per-event methods below.
     */
    override fun saveEvents(apiServer: String, events: List<ReportEvent>) {

    }

    /**
     * Returns null for every apiServer and limit, so a caller reading events back from this store
     * gets nothing.
     */
    override fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>? {
        return null
    }

    companion object {

    }

    /**
     * Sends an applet share record. The leading parameters, appletId through apiUrl, form the
     * common block shared by every event method below, and timestamp and type are passed through
     * unchanged.
     */
    override fun insertEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        type: Int
    ) {
        // The activity is looked up by the raw appletId, even when it is blank. The nullable cast
        // turns a missing activity into a silent no-op, but a non-null activity of another class
        // would make the cast throw ClassCastException.
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            // The container's finAppInfo is read at call time and supplies every fallback value
            // below, so the record reflects the info the activity holds at the moment of the call.
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            // ifBlank falls back only when appletId is empty or whitespace. For appletId "  " the
            // id becomes appInfo.appId, while a non-blank appletId is kept exactly as given.
            val aid = appletId.ifBlank { appInfo.appId }
            // If both the passed id and the info's appId are blank, the method returns before any
            // cross-process call is made.
            if (aid.isBlank()) {
                return
            }
            // Only an appType of exactly "release" passes, and only when the store config is not
            // offline. The check runs before invokeAidlServerApi, so filtered events cause no cross-process
            // call.
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            // The string name given to invokeAidlServerApi matches the function called inside the
            // block, here and in every other method of this class. recordAppletShareEvent is
            // called unqualified, so it resolves against the block's receiver.
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAppletShareEvent") {
                try {
                    // A negative sequence is replaced by the applet's own value: for sequence -1,
                    // appInfo.sequence is sent, while 0 or any positive number is sent as is. Each
                    // string field is merged by orDefault with the matching info value, and a null
                    // info value is first turned into an empty string by the elvis operator.
                    recordAppletShareEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        type
                    )
                } catch (e: Exception) {
                    // Only Exception is caught, and its stack trace is printed. An Error thrown by
                    // the record call still propagates out of the block.
                    e.printStackTrace()
                }
                // The block evaluates to null, so no result of the record call is handed back, and
                // insertEvent itself returns Unit.
                null
            }
        }
    }

    /**
     * Sends a page-show record. After the common fields, pageId and pagePath are forwarded
     * unchanged, followed by timestamp and type. The lookup, id fallback and release/offline guard
     * match insertEvent.
     */
    override fun insertFullEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordPageShowEvent") {
                try {
                    // pageId and pagePath are not checked or defaulted, so empty strings are
                    // forwarded as empty.
                    recordPageShowEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        pageId,
                        pagePath,
                        timestamp,
                        type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends a page-hide record, the timed counterpart of insertFullEvent. In the forwarded list,
     * duration sits between timestamp and type, so the argument order must follow the
     * recordPageHideEvent signature.
     */
    override fun insertTimedFullEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        duration: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordPageHideEvent") {
                try {
                    // Example: sequence 3 is sent as 3, while sequence -5 is replaced by
                    // appInfo.sequence before the call crosses processes.
                    recordPageHideEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        pageId, pagePath, timestamp, duration, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an applet close record carrying timestamp, duration, startTime and path. timestamp,
     * duration and startTime are all Long and adjacent, so swapping any two of them would still
     * compile.
     */
    override fun insertTimedEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        startTime: Long,
        path: String,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAppletCloseEvent") {
                try {
                    // path is forwarded as given, with no fallback from appInfo, unlike the common
                    // string fields above it.
                    recordAppletCloseEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp, duration, startTime, path, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an APM monitor record. eventType, eventName and payload are plain strings passed
     * without checks, and timestamp sits between eventName and payload.
     */
    override fun insertFullPathEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordApmMonitorEvent") {
                try {
                    // Only the common block gets fallbacks from appInfo; the four event-specific
                    // values and type go out exactly as received.
                    recordApmMonitorEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        eventType, eventName, timestamp, payload, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends a custom data record, with customData forwarded verbatim between timestamp and type.
     */
    override fun insertPathEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        customData: String,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordCustomDataEvent") {
                try {
                    // An empty customData is sent as an empty string, and no fallback applies to
                    // it.
                    recordCustomDataEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp, customData, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an applet hide record with timestamp, duration and path after the common fields. It
     * has the same shape as insertTimedEvent, but without startTime.
     */
    override fun insertSizedEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        path: String,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAppletHideEvent") {
                try {
                    // duration is passed through as given, so a zero or negative value reaches the
                    // other process unchanged.
                    recordAppletHideEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp, duration, path, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an applet start-fail record. Here desc comes before timestamp, the reverse of
     * insertDetailedEvent, where timestamp comes first.
     */
    override fun insertLabeledEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }

            // The guards above have already returned for a non-release or offline applet, so a
            // start failure in such an applet produces no record.
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAppletStartFailEvent") {
                try {
                    recordAppletStartFailEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        desc, timestamp, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an applet start record, which has the most extra fields in this class: timestamp,
     * desc, duration, startType and path, in that order, before type.
     */
    override fun insertDetailedEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        desc: String,
        duration: Long,
        startType: String,
        path: String,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAppletStartEvent") {
                try {
                    // startType is a String here, not an Int, and it is forwarded untouched
                    // between duration and path.
                    recordAppletStartEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp, desc, duration, startType, path, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an access exception record, with url and desc placed ahead of timestamp and type.
     */
    override fun updateFullEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAccessExceptionEvent") {
                try {
                    // url and desc are not defaulted; a blank url goes out blank, while apiUrl
                    // falls back to the store config's apiServer.
                    recordAccessExceptionEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        url,
                        desc,
                        timestamp,
                        type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends a sandbox crash record. desc, timestamp and type follow the common fields, the same
     * tail as insertLabeledEvent but under a different record name.
     */
    override fun updateLabeledEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordSandboxCrashEvent") {
                try {
                    // Because a crash record is sent only after the release/offline guard, crashes
                    // in any other applet type are dropped here without a trace.
                    recordSandboxCrashEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        desc, timestamp, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends a page load record. The final Int is named frameType and takes the place that type
     * fills in the other methods.
     */
    override fun updateTimedFullEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        duration: Long,
        frameType: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordPageLoadEvent") {
                try {
                    // pageId, pagePath, timestamp and duration keep the same order as in
                    // insertTimedFullEvent, so the two page records line up field by field.
                    recordPageLoadEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        pageId,
                        pagePath,
                        timestamp,
                        duration,
                        frameType
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an element click record to the other process, with only timestamp and type after the
     * common fields; this method only makes that call.
     */
    override fun deleteEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            // If no activity is registered for appletId, the click is not recorded at all, because
            // the lookup above returns null and the method ends.
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordElementClickEvent") {
                try {
                    recordElementClickEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an applet launch record with the common fields and timestamp. The passed type takes no
     * part in the call.
     */
    override fun updateEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAppletLaunchEvent") {
                try {
                    // The launch source comes from the applet info, not from the passed type.
                    recordAppletLaunchEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        timestamp,
                        appInfo.from
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Sends an applet show record, with recordId and type following the common fields; this method
     * only makes that call.
     */
    override fun markEventSent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        recordId: Long,
        type: Int
    ) {
        val finAppHomeActivity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity?
        if (finAppHomeActivity != null) {
            val appInfo = finAppHomeActivity.getAppletContainer().finAppInfo
            val aid = appletId.ifBlank { appInfo.appId }
            if (aid.isBlank()) {
                return
            }
            if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
                return
            }
            finAppHomeActivity.getAppletContainer().invokeAidlServerApi("recordAppletShowEvent") {
                try {
                    // recordId is a Long and is forwarded where most other records carry a
                    // timestamp, so callers must pass the identifier, not a time, in this
                    // position.
                    recordAppletShowEvent(
                        aid,
                        appletVersion.orDefault(appInfo.appVersion ?: ""),
                        if (sequence < 0) appInfo.sequence else sequence,
                        appInfo.isGrayVersion,
                        frameworkVersion.orDefault(appInfo.frameworkVersion ?: ""),
                        organId.orDefault(appInfo.groupId ?: ""),
                        apiUrl.orDefault(appInfo.finStoreConfig?.apiServer ?: ""),
                        recordId, type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }
}
