package com.syvonix.lib.applet.sdk.model

/**
 * One performance entry of an applet, as the page script's performance API sees it (entryType,
 * name, startTime, duration and the navigation facts). The SDK's own trace entries are made through
 * the constructor and count as inner entries; entries the script adds arrive as JSON (entryType
 * has no default, so there is no no-arg constructor: Gson builds them without one, and isInnerEntry
 * stays false for them). tag tells apart entries of one kind and name, such as one package's
 * download from another's.
 */
data class Performance(
    val entryType: String?,
    val name: String? = null,
    val tag: String? = null,
    var startTime: Long? = null,
    var duration: Long? = null,
    val pageId: Int? = null,
    val path: String? = null,
    var referrerPath: String? = null,
    val totalTime: Int? = null,
    var referrerPageId: Int? = null,
    val packageName: String? = null,
    val navigationType: String? = null,
    val size: Long? = null,
    val lazyLoadTime: Long? = null,
    val isInnerEntry: Boolean = true
)
