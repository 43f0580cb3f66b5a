package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * One applet event as reported: what happened (event_name, description), when, to which applet
 * version, and its payload (custom events add their own data).
 */
abstract class Event<T : EventPayload>(
    val event_name: String,
    val description: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    open val api_url: String,
    open val payload: T,
    open val from: Int,
    open val custom_data: JsonObject? = null
)
