package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

/**
 * 设置属性
 *
 * @param id 视频id
 * @param key 属性名称
 */
internal class VideoActionTwo(private val id:String, private val key:String) : (VideoPlayerContainer) -> Unit {
    override fun invoke(p1: VideoPlayerContainer) {
        p1.setVideoAttribute(id, key)
    }
}
