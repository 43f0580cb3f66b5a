package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.controller.IPlayerContext

object VideoPlayerUtils {

    /** Full screen turns to landscape for a video wider than tall (or of unknown size), else portrait. */
    @JvmStatic
    fun resolveOrientation(player: IPlayerContext): Int {
        val width = player.getVideoWidth()
        val height = player.getVideoHeight()
        return if (width == 0 && height == 0 || width > height) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Whether the player has reached the state and still has its source: from [state] to completed (7). */
    @JvmStatic
    fun checkPlayerState(player: IPlayerContext, state: Int): Boolean = player.getState() in state..7
}
