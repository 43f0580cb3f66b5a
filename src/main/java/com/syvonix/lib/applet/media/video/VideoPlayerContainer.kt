package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.Position
import org.json.JSONObject

/**
 * The layer of a page that holds its video elements, each a VideoPlayer placed where the page puts
 * it and bound to its player in the player service.
 */
@SuppressLint("ViewConstructor")
class VideoPlayerContainer(private val pageCore: PageCore) : FrameLayout(pageCore.context) {

    private val players = HashMap<String, VideoPlayer>()

    val pageCoreId: Int
        get() = pageCore.getPageCoreId()

    init {
        PlayerWindowManager.registerVideoPlayerContainer(this)
    }

    private fun parse(id: String, payload: String): PlayerOptions =
        (gSon.fromJson(payload, PlayerOptions::class.java) ?: PlayerOptions()).also {
            it.videoPlayerId = id
        }

    private fun layoutParamsOf(position: Position?): LayoutParams {
        val params = LayoutParams(
            position?.width?.toPx(context) ?: ViewGroup.LayoutParams.MATCH_PARENT,
            position?.height?.toPx(context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = position?.left?.toPx(context) ?: 0
        params.topMargin = position?.top?.toPx(context) ?: 0
        return params
    }

    /**
     * Places the video element and binds it to its player, which applies the options (autoplay
     * among them).
     */
    fun insertVideo(id: String, payload: String) {
        val options = try {
            parse(id, payload)
        } catch (e: Exception) {
            FLog.e(TAG, "insertVideo $id: bad params $payload", e)
            return
        }
        players.remove(id)?.let { removeView(it) }
        val player = VideoPlayer(pageCore.host)
        players[id] = player
        addView(player, layoutParamsOf(options.position))
        PlayerServiceManager.bind(pageCore.host)
        PlayerServiceManager.obtainPlayerContext(pageCore.host.appId, pageCoreId, id) { context ->
            if (players[id] === player) {
                context.setOptions(pageCore, player, options)
            }
        }
    }

    /** Applies the attributes the update carries; the others stay. */
    fun updateVideo(id: String, payload: String) {
        val context = PlayerServiceManager.getPlayerContext(pageCore.host.appId, pageCoreId, id) ?: run {
            FLog.e(TAG, "updateVideo: no video $id")
            return
        }
        val options = try {
            parse(id, payload)
        } catch (e: Exception) {
            FLog.e(TAG, "updateVideo $id: bad params $payload", e)
            return
        }
        context.prepareOptions(options) {}
    }

    /** Takes the video element off the page and releases its player. */
    fun removeVideo(id: String, videoType: String) {
        FLog.d(TAG, "removeVideo $id ($videoType)")
        players.remove(id)?.let { removeView(it) }
        PlayerServiceManager.releasePlayerContext(pageCore.host.appId, pageCoreId, id)
    }

    /**
     * The page's operation on the video ({"type": "play" | "pause" | "stop" | "seek" |
     * "playbackRate" | "sendDanmu" | "requestFullScreen" | ...}).
     */
    fun setVideoAttribute(id: String, key: String) {
        val context = PlayerServiceManager.getPlayerContext(pageCore.host.appId, pageCoreId, id) ?: run {
            FLog.e(TAG, "operate: no video $id")
            return
        }
        try {
            context.handleJson(JSONObject(key))
        } catch (e: Exception) {
            FLog.e(TAG, "operate $id: bad operation $key", e)
        }
    }

    /** The page's own view of the video (the one it goes back to after full screen). */
    fun getPlayer(playerId: String): VideoPlayer = players.getValue(playerId)

    fun findPlayer(playerId: String): VideoPlayer? = players[playerId]

    fun isPageHidden(): Boolean = !pageCore.isShown

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PlayerWindowManager.registerVideoPlayerContainer(this)
    }

    companion object {
        private const val TAG = "VideoPlayerContainer"
    }
}
