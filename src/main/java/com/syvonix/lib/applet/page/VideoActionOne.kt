package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

/**
 * 视频插入
 *
 * @param id 视频id
 * @param payload 参数
 */
internal class VideoActionOne(private val id:String, private val payload:String) : (VideoPlayerContainer) -> Unit {
    override fun invoke(p1: VideoPlayerContainer) {
        p1.insertVideo(id, payload)
    }
}
