/*
 * Connects one same-layer video element to a player. It builds a VideoPlayer for the page's host,
 * reads the element's options, and registers them with the player service under the app id, page
 * id and player id. When the widget's surface appears it is handed to the player, and the paired
 * controller is asked to redraw a frame. On destroy, the same three keys release the player
 * context.
 */
package com.syvonix.lib.applet.embedded.player

import android.view.Surface
import com.syvonix.lib.applet.embedded.EmbeddedClient
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * The same-layer element that shows a video's picture: the widget's surface goes to the player of
 * the element's "video-player-id", which plays with the options in its "data".
 */
class VideoPlayerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    embeddedWidget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClients
) : EmbeddedClient(pageCore, params, embeddedWidget) {

    /**
     * A missing attribute gives an empty id, which is still used as the key for obtaining and
     * releasing the context.
     */
    private val playerId = params["video-player-id"].orEmpty()
    private val videoPlayer = VideoPlayer(pageCore.host)

    init {
        videoPlayer.setSameLayer(true)
        val options = try {
            // Data that is "null" makes fromJson return null, so default options are used.
            gSon.fromJson(params["data"] ?: "{}", PlayerOptions::class.java) ?: PlayerOptions()
        } catch (e: Exception) {
            // Malformed data is logged, and the element plays with default options instead of
            // failing to build.
            FLog.e(TAG, "bad data for $playerId", e)
            PlayerOptions()
        }
        options.videoPlayerId = playerId
        PlayerServiceManager.bind(pageCore.host)
        PlayerServiceManager.obtainPlayerContext(pageCore.host.appId, pageCore.getPageCoreId(), playerId) {
            it.setOptions(pageCore, videoPlayer, options)
        }
    }

    fun getVideoPlayer(): VideoPlayer = videoPlayer

    override fun getNativeViewId(): String = playerId

    override fun onSurfaceCreated(surface: Surface?) {
        // A null surface is ignored, so the player keeps whatever surface it had.
        surface ?: return
        videoPlayer.onSurfaceAvailable(surface)
        videoEmbeddedClients.getVideoControllerClient()?.scheduleFrameUpdate()
    }

    override fun onDestroy() {
        PlayerServiceManager.releasePlayerContext(pageCore.host.appId, pageCore.getPageCoreId(), playerId)
    }

    companion object {
        private const val TAG = "VideoPlayerEmbeddedClient"
    }
}
