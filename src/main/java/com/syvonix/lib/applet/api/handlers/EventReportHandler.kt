/*
 * Turns three API events, dispatched by name through invoke, into analytics records. Each method
 * rejects a null param or a blank id through callback.onFail, then fills in a timestamp and app
 * metadata from host.finAppInfo and host.finStoreConfig. APM error reports and custom events are
 * written to eventRecorder. Internal events are forwarded to FinAppClient.appletToolManager, after
 * an offline-web page host's title, subtitle and start time have been updated.
 */
package com.syvonix.lib.applet.api.handlers

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.DeviceInfo2
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.ExtensionUtils
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import org.json.JSONObject

class EventReportHandler(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val API_REPORT_INTERNAL_EVENT = "reportInternalEvent"
        private const val API_REPORT_APM_MONITOR = "reportApmMonitor"

        const val API_REPORT_EVENT = "reportEvent"
    }

    override fun apis() =
            arrayOf(API_REPORT_APM_MONITOR, API_REPORT_EVENT, API_REPORT_INTERNAL_EVENT)

    /**
     * Unknown event names fall through the when and leave the callback uncalled.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_REPORT_APM_MONITOR -> reportApmMonitor(param, callback)
            API_REPORT_EVENT -> reportEvent(param, callback)
            API_REPORT_INTERNAL_EVENT -> reportInternalEvent(param, callback)
        }
    }

    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        if (ExtensionUtils.isNull(param)) {
            return callback.onFail()
        }
        val eventType = param.optString("eventType")
        if (eventType.isNullOrBlank()) {
            return callback.onFail()
        }
        // Only the "ErrorType" branch records anything; any other eventType returns without
        // touching the callback.
        when (eventType) {
            "ErrorType" -> {
                val eventName = param.optString("eventName")
                if (eventName.isNullOrBlank()) {
                    return callback.onFail()
                }
                // optLong gives 0 when the key is missing or not numeric, so a missing timestamp
                // or 0 becomes the current time in milliseconds.
                var timestamp = param.optLong("timestamp")
                if (timestamp < 1) {
                    timestamp = System.currentTimeMillis()
                }
                // The caller's payload object is modified in place; an absent payload starts as an
                // empty object.
                val payload = param.optJSONObject("payload") ?: JSONObject()
                val finAppInfo = host.finAppInfo
                // The current page path, passed through getPathWithoutQuery and removeHtmlSuffix,
                // is stored under "path"; with no current page the key is left out.
                host.currentPage?.pagePath?.let {
                    payload.put("path", it.getPathWithoutQuery().removeHtmlSuffix())
                }
                // The network type is lowercased, with "none" used when DeviceInfo2 returns null.
                payload.put("net_name", DeviceInfo2.getNetworkType(this.context)?.toLowerCase() ?: "none")
                // Null app fields are sent as empty strings, and the record is tagged with the
                // fixed type "js_error" and the caller's eventName.
                eventRecorder.insertFullPathEvent(
                        finAppInfo.appId ?: "",
                        finAppInfo.appVersion ?: "",
                        finAppInfo.sequence,
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion ?: "",
                        finAppInfo.groupId ?: "",
                        host.finStoreConfig.apiServer,
                        "js_error",
                        eventName,
                        timestamp,
                        payload.toString(),
                        finAppInfo.from
                )
            }
        }
    }

    private fun reportEvent(param: JSONObject, callback: ICallback) {
        if (ExtensionUtils.isNull(param)) {
            return callback.onFail()
        }
        val eventId = param.optString("eventId")
        if (eventId.isNullOrBlank()) {
            return callback.onFail()
        }
        // The event id is written into the data object as "event_name", so a caller-supplied
        // event_name is overwritten.
        val customData = param.optJSONObject("data") ?: JSONObject()
        customData.put("event_name", eventId)
        // Unlike reportApmMonitor, the timestamp is read from inside data rather than from the
        // top-level param; values below 1 fall back to now.
        var timestamp = customData.optLong("timestamp")
        if (timestamp < 1) {
            timestamp = System.currentTimeMillis()
        }
        val finAppInfo = host.finAppInfo
        eventRecorder.insertPathEvent(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.sequence,
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion ?: "",
                finAppInfo.groupId ?: "",
                host.finStoreConfig.apiServer,
                timestamp,
                customData.toString(),
                finAppInfo.from)
    }

    private fun reportInternalEvent(param: JSONObject, callback: ICallback) {
        if (ExtensionUtils.isNull(param)) {
            return callback.onFail()
        }
        val eventId = param.optString("eventId")
        if (eventId.isNullOrBlank()) {
            return callback.onFail()
        }
        val finAppInfo = host.finAppInfo
        // For offline-web apps a non-empty pagePath becomes the page title, a non-empty pageId the
        // subtitle, and "page_show" resets the start time.
        if (finAppInfo.isOfflineWeb) {
            // This cast assumes offline-web hosts are AppHost; any other Host would throw
            // ClassCastException.
            val appHost = host as AppHost
            val pagePath = param.optString("pagePath")
            val pageId = param.optString("pageId")
            if (pagePath.isNotEmpty()) {
                appHost.pageHost?.pageTitle = pagePath
            }
            if (pageId.isNotEmpty()) {
                appHost.pageHost?.setPageSubtitle(pageId)
            }
            if ("page_show" == eventId) {
                appHost.pageHost?.setStartTime(System.currentTimeMillis())
            }
        }
        // param itself gains a startType of "hot_start" or "cold_start" from host.isHotStart() and
        // is then passed on as the event body.
        param.put("startType", if (host.isHotStart()) "hot_start" else "cold_start")
        FinAppClient.appletToolManager.reportInternalEvent(finAppInfo.appId, eventId, param, finAppInfo)
    }
}
