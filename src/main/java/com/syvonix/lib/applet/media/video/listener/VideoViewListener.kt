package com.syvonix.lib.applet.media.video.listener

/**
 * Told when a video view that draws elsewhere (a same-layer element's surface) has a new frame of
 * its controls to draw.
 */
interface VideoViewListener {
    fun getPlayerId(): String?

    fun scheduleFrameUpdate()
}
