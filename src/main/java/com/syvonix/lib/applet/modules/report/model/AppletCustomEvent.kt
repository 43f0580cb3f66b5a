package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * @param basic_pack_version	基础库版本号
 * @param custom_data 自定义事件信息集合
 */
data class AppletCustomEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: EventPayload,
    override val from: Int,
    override val custom_data: JsonObject
) : Event<EventPayload>(
    event_name = "custom_event",
    description = "自定义事件",
    timestamp, applet_id, applet_ver, applet_sequence, is_gray,
    basic_pack_version, organ_id, api_url, payload, 0, custom_data = custom_data
)
