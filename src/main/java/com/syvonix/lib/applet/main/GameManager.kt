package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.main.container.GameContainer
import com.syvonix.lib.applet.main.container.WebViewContainer
import com.syvonix.lib.applet.main.game.GameWebPage
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The game a game applet runs in its home activity: the service that runs its script, the APIs it
 * calls, and the web page it draws on. One per home activity.
 */
class GameManager private constructor(private val activity: FinAppHomeActivity) {

    private var gameService: AppServiceView? = null

    private var apisManager: ApisManager? = null

    private var currentPage: GameWebPage? = null

    private var container: GameContainer? = null

    /** The container the game runs in, once set up. */
    fun getContainer(): GameContainer? = container

    /** Makes the game's page, before its service is attached. */
    fun prepare() {
        if (currentPage == null) {
            currentPage = GameWebPage(this)
        }
    }

    /** Takes the service that runs the game's script and the APIs it calls. */
    fun setup(gameService: AppServiceView, apisManager: ApisManager) {
        this.gameService = gameService
        this.apisManager = apisManager
        container = WebViewContainer(activity, activity.getAppletContainer() as AppHost, apisManager)
    }

    /** Shows the game's page in the applet's content view and loads it. */
    fun attach(container: FrameLayout) {
        val game = this.container ?: return
        if (!game.isAttached()) {
            game.attachToContainer()
            container.addView(game.getContainer(), FrameLayout.LayoutParams(-1, -1))
            AppletController.get(activity).doOnGameServiceReady(Runnable { game.startGame() })
        }
    }

    fun getCurrentPage(): GameWebPage? = currentPage

    private val dismissListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /** Told when the player touches the game's page while an input bar is held over it (true: close it). */
    fun addDismissListener(listener: (Boolean) -> Unit) {
        if (!dismissListeners.contains(listener)) {
            dismissListeners.add(listener)
        }
    }

    fun removeDismissListener(listener: (Boolean) -> Unit) {
        dismissListeners.remove(listener)
    }

    /** The game's page was touched while it holds the keyboard (PageWebView.setHoldKeyboard). */
    fun dispatchDismiss(dismiss: Boolean) {
        dismissListeners.forEach { it(dismiss) }
    }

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

    /** Sends an event the game's script listens to (on its service). */
    fun dispatchEvent(event: String, params: String) {
        sendToServiceJSBridge(event, params, 0, null)
    }

    /**
     * Turns the screen to "portrait", "landscape" or "landscapeReverse", then runs onDone; any
     * other value throws.
     */
    fun setDeviceOrientation(orientation: String, onDone: () -> Unit) {
        val requested = when (orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "landscapeReverse" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> throw IllegalArgumentException("invalid orientation: $orientation")
        }
        activity.runOnUiThread {
            activity.requestedOrientation = requested
            onDone()
        }
    }

    /**
     * Loads a font file (throws when it is no font). Its family is the file's name less its
     * extension, which the page the game draws on (its container's) gets as a FontFace.
     */
    fun loadFont(file: File): String {
        Typeface.createFromFile(file)
        val family = file.nameWithoutExtension
        val script = "document.fonts.add(new FontFace(${JSONObject.quote(family)}, " +
            "${JSONObject.quote("url(\"file://${file.absolutePath}\")")}))"
        activity.runOnUiThread { container?.executeJavaScript(script, null) }
        return family
    }

    /** Draws the game's page (null when it has no size yet); the page is the whole screen either way. */
    fun capturePicture(isFullScreen: Boolean, onGet: (Bitmap?) -> Unit) {
        val view = container?.getContainer()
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
