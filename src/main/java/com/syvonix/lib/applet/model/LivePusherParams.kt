package com.syvonix.lib.applet.model

/**
 * The live-pusher component's attributes as the page sends them.
 */
class LivePusherParams(
    val url: String? = null,
    val mode: String? = null,
    val autopush: Boolean? = null,
    val muted: Boolean? = null,
    val enableCamera: Boolean? = null,
    val devicePosition: String? = null,
    val orientation: String? = null,
    val hide: Boolean = false,
    /** When the pusher goes on in a floating window: "push", "pop", or a list of them. */
    val pictureInPictureMode: Any? = null
)
