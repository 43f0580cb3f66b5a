package com.syvonix.lib.applet.model

/**
 * An event of a native view (live pusher or player) as the page hears it: the event's name, the
 * view's id and what the engine reported.
 */
class NativeViewEvent(
    val eventName: String,
    val nativeViewId: String,
    val detail: Map<String, Any>
)
