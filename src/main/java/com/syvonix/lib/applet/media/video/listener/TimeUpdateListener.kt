/*
 * Reports playback position to the page as throttled "onVideoTimeUpdate" events, converting the
 * player's millisecond values to seconds.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

internal class TimeUpdateListener(private val pageCore: PageCore) : VideoPlayer.TimeUpdateListener {
    /**
     * Starts at 0, so the first positive time update always passes the throttle.
     */
    private var lastUpdateTime = 0L

    override fun onTimeUpdate(player: VideoPlayer, currentTime: Int, duration: Int) {
        // Zero or negative positions, such as before playback begins, are dropped without moving
        // the throttle.
        if (currentTime <= 0) {
            return
        }

        val now = System.currentTimeMillis()

        // send at most one update every 250 ms
        if (now - lastUpdateTime < 250) {
            return
        }

        lastUpdateTime = now

        // Dividing by 1000 as floats keeps fractions: 1500 becomes 1.5 seconds.
        val body = JSONObject()
            .put("eventName", "onVideoTimeUpdate")
            .put("duration", duration.toFloat() / 1000)
            .put("currentTime", currentTime.toFloat() / 1000)
            .put("videoPlayerId", player.playerId)
            .toString()

        pageCore.sendCustomEvent("custom_event_onVideoEvent", body)
    }
}
