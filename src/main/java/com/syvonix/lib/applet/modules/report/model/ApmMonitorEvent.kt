package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * An APM event the applet reports itself (such as "js_error"): event_type is its kind,
 * event_name the name the applet gave it, and the payload is the applet's own JSON.
 *
 * @param basic_pack_version	基础库版本号
 */
data class ApmMonitorEvent(
    val event_type: String,
    val apm_event_name: String,
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: JsonObject,
    override val from: Int
) : Event<JsonObject>(
    event_name = event_type,
    description = apm_event_name,
    timestamp, applet_id, applet_ver, applet_sequence, is_gray,
    basic_pack_version, organ_id, api_url, payload, from
)
