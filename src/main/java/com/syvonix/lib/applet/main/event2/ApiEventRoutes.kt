/*
 * The event names the queue accepts: six page-route actions joined with an empty extra list, built
 * lazily on first read.
 */
package com.syvonix.lib.applet.main.event2

/**
 * 事件API名称及相对应的名称
 */
private val finAppletApiRouteEvents by lazy {
    arrayOf(
        "appLaunch",
        "reLaunch",
        "navigateTo",
        "navigateBack",
        "redirectTo",
        "switchTab"
    )
}

private val otherEvents by lazy {
    arrayOf<String>()
}

/**
 * FinAppletApi 相对应的 eventName
 */
val finAppletApiEventTypes by lazy {
    finAppletApiRouteEvents + otherEvents
}
