package com.syvonix.lib.applet.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.main.game.GameWebPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppServiceView

/**
 * The game a game applet runs in its home activity: the service that runs its script, the APIs it
 * calls, and the web page it draws on. One per home activity.
 */
class GameManager private constructor(private val activity: FinAppHomeActivity) {

    private var gameService: AppServiceView? = null

    private var apisManager: ApisManager? = null

    private var currentPage: GameWebPage? = null

    /** Makes the game's page, before its service is attached. */
    fun prepare() {
        if (currentPage == null) {
            currentPage = GameWebPage(activity.getAppletContainer())
        }
    }

    /** Takes the service that runs the game's script and the APIs it calls. */
    fun setup(gameService: AppServiceView, apisManager: ApisManager) {
        this.gameService = gameService
        this.apisManager = apisManager
    }

    /** Shows the game's page in the applet's content view and loads it. */
    fun attach(container: FrameLayout) {
        prepare()
        val page = currentPage ?: return
        val view = page.getView()
        if (view.parent !== container) {
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view, FrameLayout.LayoutParams(-1, -1))
            page.load()
        }
    }

    fun getCurrentPage(): GameWebPage? = currentPage

    /** Sends an event to the game's service; before it is set up, the callback gets null. */
    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        val service = gameService
        if (service == null) {
            FLog.w(TAG, "sendToServiceJSBridge before setup: $event")
            callback?.onReceiveValue(null)
            return
        }
        service.sendToServiceJSBridge(event, params, viewId, callback)
    }

    /** Draws the game's page (null when it has no size yet); the page is the whole screen either way. */
    fun capturePicture(isFullScreen: Boolean, onGet: (Bitmap?) -> Unit) {
        val view = currentPage?.getView()
        if (view == null || view.width <= 0 || view.height <= 0) {
            onGet(null)
            return
        }
        FLog.d(TAG, "capturePicture fullScreen:$isFullScreen")
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        onGet(bitmap)
    }

    companion object {
        private const val TAG = "GameManager"

        private val scope = FinAppHomeActivityScope<GameManager>()

        @JvmStatic
        fun obtain(activity: FinAppHomeActivity): GameManager = scope.getOrPut(activity) { GameManager(activity) }
    }
}
