package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/**
 * One applet event as reported: what happened (event_name, description), when, to which applet
 * version, and its payload (custom events add their own data; APM events carry the applet's JSON).
 * Each event class overrides the open fields; their copies here are transient so that Gson writes
 * each field once, from the event class.
 */
abstract class Event<T : Any>(
    val event_name: String,
    val description: String,
    @Transient open val timestamp: Long,
    @Transient open val applet_id: String,
    @Transient open val applet_ver: String,
    @Transient open val applet_sequence: Int,
    @Transient open val is_gray: Boolean,
    @Transient open val basic_pack_version: String,
    @Transient open val organ_id: String,
    @Transient open val api_url: String,
    @Transient open val payload: T,
    @Transient open val from: Int,
    @Transient open val custom_data: JsonObject? = null
) {
    /** The token of the host's user the event happened for; the recorder sets it. */
    var userId: String? = null
}

/** The event as the recorder stores it: a new id, its store address, its name as type, and the event as JSON. */
fun Event<*>.toReportEvent(): ReportEvent = ReportEvent(UUID.randomUUID().toString(), api_url, event_name, gSon.toJson(this))

/**
 * The stored event back as its event class, chosen by its type (event_name); the applet's own APM
 * events, of types of their own, are ApmMonitorEvents.
 */
@Suppress("UNCHECKED_CAST")
fun ReportEvent.toEvent(): Event<Any> {
    val type = when (eventType) {
        "access_exception" -> AccessExceptionEvent::class.java
        "applet_close" -> AppletCloseEvent::class.java
        "custom_event" -> AppletCustomEvent::class.java
        "applet_hide" -> AppletHideEvent::class.java
        "applet_launch" -> AppletLaunchEvent::class.java
        "applet_share" -> AppletShareEvent::class.java
        "applet_show" -> AppletShowEvent::class.java
        "applet_start" -> AppletStartEvent::class.java
        "applet_start_fail" -> AppletStartFailEvent::class.java
        "element_click" -> ElementClickEvent::class.java
        "page_hide" -> PageHideEvent::class.java
        "page_load" -> PageLoadEvent::class.java
        "page_show" -> PageShowEvent::class.java
        else -> ApmMonitorEvent::class.java
    }
    return gSon.fromJson(payload, type) as Event<Any>
}

