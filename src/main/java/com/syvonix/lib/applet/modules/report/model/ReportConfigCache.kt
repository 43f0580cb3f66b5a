package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.modules.common.gSon

/**
 * The store's report settings as kept on the device: sizes in bytes, the interval in ms, and the
 * time (ms) they were fetched, -1 for the defaults.
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Long,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {
    fun toJson(): String = gSon.toJson(this)

    companion object {
        /** Null for an empty or unreadable value. */
        fun fromJson(json: String): ReportConfigCache? =
            try {
                gSon.fromJson(json, ReportConfigCache::class.java)
            } catch (e: Exception) {
                null
            }
    }
}
