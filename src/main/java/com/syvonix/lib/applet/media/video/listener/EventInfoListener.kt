/*
 * Turns player info callbacks into page events. Every code is logged, but only 701 makes the page
 * receive an "onVideoWaiting" event. The companion helper is also callable without a listener
 * instance and sends nothing when the page is null.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class EventInfoListener(private val pageCore: PageCore) : VideoPlayer.InfoListener {

    companion object {

        fun notifyWaiting(pageCore: PageCore?, player: VideoPlayer) {
            val body = JSONObject()
                .put("eventName", "onVideoWaiting")
                .put("videoPlayerId", player.playerId)
                .toString()
            // The safe call drops the event silently when no page is attached.
            pageCore?.sendCustomEvent("custom_event_onVideoEvent", body)
        }

    }

    override fun onInfo(player: VideoPlayer, what: Int, extra: Int) {
        FLog.d("EventInfoListener", "onInfo what: $what, extra: $extra")
        // All other info codes are only logged, so adding a page event for one means adding a
        // branch here.
        when (what) {
            // buffering started
            701 -> {
                notifyWaiting(pageCore, player)
            }
        }
    }
}
