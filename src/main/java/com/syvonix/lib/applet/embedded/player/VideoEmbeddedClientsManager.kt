/*
 * Groups a video's player client and controller client under the "video-player-id" param in a
 * shared VideoEmbeddedClients, through which the controller finds the player. Either kind may be
 * created first: the first call for an id creates the group and later calls join it.
 */
package com.syvonix.lib.applet.embedded.player

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoEmbeddedClientsManager {

    private val clientsMap: HashMap<String /*videoPlayerId*/, VideoEmbeddedClients> by lazy { hashMapOf() }

    fun createVideoPlayerClient(
        pageCore: PageCore,
        params: Map<String, String>,
        embeddedWidget: IEmbeddedWidget
    ): VideoPlayerEmbeddedClient? {
        // A missing or blank id returns null and registers nothing.
        val videoPlayerId = params["video-player-id"]
        if (videoPlayerId.isNullOrBlank()) {
            return null
        }
        var clients = clientsMap[videoPlayerId]
        if (clients == null) {
            clients = VideoEmbeddedClients()
            clientsMap[videoPlayerId] = clients
        }
        // Each call builds a new client even when the id already has a group, adding it to that
        // group rather than replacing anything.
        val videoPlayerClient = VideoPlayerEmbeddedClient(
            pageCore = pageCore,
            params = params,
            embeddedWidget = embeddedWidget,
            videoEmbeddedClients = clients
        )
        clients.addClient(videoPlayerClient)
        FLog.d(TAG,  "createVideoPlayerEmbeddedClient $clientsMap")
        return videoPlayerClient
    }

    fun createVideoControllerClient(
        embeddedManager: EmbeddedManager,
        pageCore: PageCore,
        params: Map<String, String>,
        embeddedWidget: IEmbeddedWidget
    ): VideoControllerEmbeddedClient? {
        val videoPlayerId = params["video-player-id"]
        if (videoPlayerId.isNullOrBlank()) {
            return null
        }
        var clients = clientsMap[videoPlayerId]
        if (clients == null) {
            clients = VideoEmbeddedClients()
            clientsMap[videoPlayerId] = clients
        }
        val videoControllerClient = VideoControllerEmbeddedClient(
            pageCore = pageCore,
            params = params,
            embeddedWidget = embeddedWidget,
            videoEmbeddedClients = clients
        )
        clients.addClient(videoControllerClient)
        FLog.d(TAG,  "createVideoControllerEmbeddedClient $clientsMap")
        return videoControllerClient
    }

    /**
     * Drops the whole group for the id. Clients already built keep their reference to it, and a
     * later create call starts a fresh group.
     */
    fun removeClient(videoPlayerId: String) {
        clientsMap.remove(videoPlayerId)
    }

    companion object {
        private const val TAG = "VideoEmbeddedClientsManager"
    }

}
