package com.syvonix.lib.applet.embedded.player

import com.syvonix.lib.applet.embedded.EmbeddedClient

/**
 * The two same-layer elements of one video: the player, whose surface shows the picture, and the
 * controller, which draws the player's controls and takes their touches.
 */
class VideoEmbeddedClients {
    private var playerClient: VideoPlayerEmbeddedClient? = null
    private var controllerClient: VideoControllerEmbeddedClient? = null

    /** A later client of the same kind takes the place of the earlier one. */
    fun addClient(client: EmbeddedClient) {
        when (client) {
            is VideoPlayerEmbeddedClient -> playerClient = client
            is VideoControllerEmbeddedClient -> controllerClient = client
        }
        playerClient?.getVideoPlayer()?.setVideoViewListener(controllerClient)
    }

    fun getVideoPlayerClient(): VideoPlayerEmbeddedClient? = playerClient

    fun getVideoControllerClient(): VideoControllerEmbeddedClient? = controllerClient
}
