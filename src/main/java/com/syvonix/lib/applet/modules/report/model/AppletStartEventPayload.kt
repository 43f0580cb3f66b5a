package com.syvonix.lib.applet.modules.report.model

/**
 * Payload for applet_start events: how the start went, its duration (ms), its type and first path.
 */
data class AppletStartEventPayload(
    private val desc: String,
    private val duration: Long,
    private val start_type: String,
    private val path: String
) : EventPayload() {
    override fun toString(): String {
        return "AppletStartEventPayload(desc=$desc, duration=$duration, start_type=$start_type, path=$path)"
    }
}
