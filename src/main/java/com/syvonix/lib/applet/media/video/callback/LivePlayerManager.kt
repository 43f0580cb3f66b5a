/*
 * Keeps live players and their controllers in two process-wide maps keyed by string ids.
 * createPlayer builds a player by reflection from the host's "live-player" class name and files it
 * under the caller's live player id. createPlayerView wraps an existing player and plugin view in
 * a LivePlayerController filed under the player's native view id. The getters and removers only
 * read or drop map entries, and destroyPlayer hands teardown to the player itself.
 */
package com.syvonix.lib.applet.media.video.callback

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.callback.live.LivePlayerController
import com.syvonix.lib.applet.page.PageCore

internal object LivePlayerManager {
    /**
     * Keyed by the live player id; a repeated id replaces the earlier entry.
     */
    private val players = mutableMapOf<String, ILivePlayer>()
    /**
     * Keyed by the native view id from the player's show params, not by the live player id used in
     * players.
     */
    internal val playerViews = mutableMapOf<String, LivePlayerController>()

    fun createPlayer(host: Host, livePlayerId: String): ILivePlayer? {
        // Only a successfully created player is stored; a null result leaves the map unchanged.
        return instantiatePlayer(host)?.also {
            players[livePlayerId] = it
        }
    }

    fun getPlayerView(livePlayerId: String): LivePlayerController? {
        return playerViews[livePlayerId]
    }

    fun removePlayerView(livePlayerId: String): LivePlayerController? {
        return playerViews.remove(livePlayerId)
    }

    /**
     * Creates the player class configured under "live-player",
     * preferring a constructor that takes the [Host].
     */
    fun instantiatePlayer(host: Host): ILivePlayer? {
        try {
            // No class map or no "live-player" entry skips straight to the null return.
            val livePlayer = host.nativeViewClasses?.get("live-player")
            if (livePlayer != null) {
                val clazz = Class.forName(livePlayer)
                var newInstance: ILivePlayer? = null

                try {
                    // If this fails, for example because the class has no Host constructor, the
                    // error is only printed and the no-arg constructor below is tried.
                    val constructor = clazz.getConstructor(Host::class.java)
                    newInstance = constructor.newInstance(host) as ILivePlayer
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (newInstance == null) {
                    newInstance = clazz.newInstance() as ILivePlayer
                }

                return newInstance
            }
        } catch (e: Exception) {
            // An unknown class name, a failing no-arg constructor or a class that is not an
            // ILivePlayer ends here, giving null.
            e.printStackTrace()
        }
        return null
    }

    fun getPlayer(livePlayerId: String): ILivePlayer? {
        return players[livePlayerId]
    }

    fun destroyPlayer(context: Context, livePlayerId: String, livePlayerView: View) {
        // An unknown id does nothing, and the matching controller in playerViews is left in place.
        val player = players.remove(livePlayerId)
        player?.onDestroyLivePlayer(context, livePlayerId, livePlayerView)
    }

    fun createPlayerView(
        host: Host,
        player: ILivePlayer?,
        pluginView: View?,
        pageCore: PageCore?
    ): LivePlayerController? {
        // Without both a player and a plugin view, no controller is built or registered.
        if (player == null || pluginView == null) {
            return null
        }

        val playerView = LivePlayerController(host, player, pluginView, pageCore)
        playerViews[player.showNativeViewParams.nativeViewId] = playerView
        return playerView
    }
}
