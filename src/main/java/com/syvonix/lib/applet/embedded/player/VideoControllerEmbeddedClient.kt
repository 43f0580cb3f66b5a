/*
 * Draws a video's controls and handles their touches inside an embedded widget, sharing one
 * VideoEmbeddedClients group with the player client. Each draw, touch and id query fetches the
 * player again through that group, so a player that appears later is picked up. Redraws begin only
 * once the surface is over 500 ms old.
 */
package com.syvonix.lib.applet.embedded.player

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.listener.VideoViewListener
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.BaseEmbeddedClient
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    embeddedWidget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClients
) : BaseEmbeddedClient(pageCore, params, embeddedWidget), VideoViewListener {

    /**
     * Set when a surface is created. While it is zero, scheduleFrameUpdate sees a huge elapsed
     * time and invalidates at once.
     */
    private var lastSurfaceTime = 0L

    private var frameReady: Boolean = false

    override fun draw(canvas: Canvas, surface: Surface?) {

        if (getVideoPlayer() == null) {
            videoEmbeddedClients.getVideoPlayerClient()?.getVideoPlayer()
        }

        // The canvas is cleared to transparent whether or not a player exists; with no player,
        // nothing else is drawn.
        if (getVideoPlayer() == null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            return
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // An exception from the player's draw is printed, leaving this frame cleared.
        try {
            getVideoPlayer()?.draw(canvas, surface)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getPlayerId(): String? {
        return getVideoPlayer()?.playerId
    }

    fun getVideoPlayer(): VideoPlayer? {
        return videoEmbeddedClients.getVideoPlayerClient()?.getVideoPlayer()
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        lastSurfaceTime = System.currentTimeMillis()
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Returns false for a null event or a missing player; otherwise the player decides whether
        // this widget keeps the touch.
        ev ?: return false
        super.onTouchEvent(ev)
        return getVideoPlayer()?.isInterceptingTouch() ?: false
    }

    override fun handleTouchEvent(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val videoPlayer = getVideoPlayer()
        FLog.d(TAG, "onTouchEvent videoPlayer: $videoPlayer")
        if (videoPlayer == null) return false
        return videoPlayer.getControllerView().dispatchTouchEvent(event)
    }

    /**
     * Example: with the surface created at t=1000 and a call at t=1200, 200 ms is not over 500, so
     * it re-posts every 16 ms. After t=1500 it invalidates and sets frameReady, which ends the
     * loop.
     */
    override fun scheduleFrameUpdate() {
        // surface 创建超过 500ms 后才刷新，否则每 16ms 重试一次
        if (System.currentTimeMillis() - lastSurfaceTime > 500) {
            invalidate()
            frameReady = true
        }
        if (!frameReady) {
            MainThreadHandler.get().postDelayed({
                scheduleFrameUpdate()
            }, 16)
        }
    }

    companion object {
        private const val TAG = "VideoControllerEmbeddedWC"
    }

}
