package com.syvonix.lib.applet.modules.report.model

/**
 * Payload for page_load events: the page and how long (ms) it took to load.
 */
data class PageLoadEventPayload(
    private val page_id: String,
    private val duration: Long,
    private val page_path: String
) : EventPayload() {
    override fun toString(): String {
        return "PageLoadEventPayload(page_id=$page_id, duration=$duration, page_path=$page_path)"
    }
}
