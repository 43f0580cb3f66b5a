package com.syvonix.lib.applet.modules.report.model

/**
 * The page an event is recorded for: its path and the id of its web view (page_path and page_id
 * of the page events).
 */
data class PageEventInfo(
    val pagePath: String,
    val pageId: String
)
