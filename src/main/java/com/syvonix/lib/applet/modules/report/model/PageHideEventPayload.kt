package com.syvonix.lib.applet.modules.report.model

/**
 * Payload for page_hide events: the page and how long (ms) it was shown.
 */
data class PageHideEventPayload(
    private val page_id: String,
    private val duration: Long,
    private val page_path: String
) : EventPayload() {
    override fun toString(): String {
        return "PageHideEventPayload(page_id=$page_id, duration=$duration, page_path=$page_path)"
    }
}
