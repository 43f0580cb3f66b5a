/*
 * Forwards buffer progress from a VideoPlayer to the page as a custom video event, tagged with the
 * player's id and the buffered value exactly as the player reported it.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

internal class BufferProgressListener(private val pageCore: PageCore) : VideoPlayer.BufferListener {

    override fun onBufferUpdate(player: VideoPlayer, buffered: Int) {
        // Each callback sends one event, with no throttling or change check.
        pageCore.sendCustomEvent(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", "onVideoProgress")
                .put("videoPlayerId", player.playerId)
                .put("buffered", buffered)
                .toString()
        )
    }
}
