package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

/**
 * 视频删除
 *
 * @param id 视频id
 * @param videoType 视频类别
 */
internal class VideoActionFour(private val id:String, private val videoType:String) : (VideoPlayerContainer) -> Unit {
    override fun invoke(p1: VideoPlayerContainer) {
        p1.removeVideo(id, videoType)
    }
}
