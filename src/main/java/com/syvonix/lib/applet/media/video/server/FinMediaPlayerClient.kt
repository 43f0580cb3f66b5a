package com.syvonix.lib.applet.media.video.server

/**
 * The media engine the player service plays with. Only Android's MediaPlayer is built in; an
 * ijkplayer, when the host app bundles one, needs its surface bound again after a reset.
 */
object FinMediaPlayerClient {
    private const val IJK_PLAYER_CLASS = "tv.danmaku.ijk.media.player.IjkMediaPlayer"

    private val ijkPlayer: Boolean by lazy {
        try {
            Class.forName(IJK_PLAYER_CLASS)
            true
        } catch (e: Throwable) {
            false
        }
    }

    @JvmStatic
    fun hasIjkPlayer(): Boolean = ijkPlayer
}
