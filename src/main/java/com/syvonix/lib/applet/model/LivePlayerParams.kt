package com.syvonix.lib.applet.model

/**
 * The live-player component's attributes as the page sends them.
 */
class LivePlayerParams(
    val src: String? = null,
    val mode: String? = null,
    val autoplay: Boolean? = null,
    val muted: Boolean? = null,
    val orientation: String? = null,
    val objectFit: String? = null,
    val hide: Boolean = false
)
