/*
 * Forwards an id and payload to the video container's updateVideo when invoked.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

internal class VideoActionThree(private val id:String, private val payload:String) : (VideoPlayerContainer) -> Unit {
    override fun invoke(p1: VideoPlayerContainer) {
        p1.updateVideo(id, payload)
    }
}
