package com.syvonix.lib.applet.main.container

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.ValueCallback
import com.syvonix.lib.applet.main.AppletController
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Where a game runs in its home activity: the view it draws in, its frame loaded by
 * [attachToContainer], and the game itself started by [startGame] once its service is ready.
 */
abstract class GameContainer(protected val activity: FinAppHomeActivity) {

    protected val gameController = GameController(activity)

    abstract fun isAttached(): Boolean

    abstract fun getContainer(): ViewGroup

    abstract fun executeJavaScript(script: String, callback: ValueCallback<String>?)

    abstract fun attachToContainer()

    abstract fun startGame()

    abstract fun loadAvatar(isHomePage: Boolean, callback: (Bitmap?) -> Unit)
}

/**
 * The game's state in its activity, as its container reports it: the service ready (the
 * activity's AppletController runs what waits for it), game.json applied, the script injected.
 */
class GameController(private val activity: FinAppHomeActivity) {

    fun onGameServiceReady() = AppletController.get(activity).onGameServiceReady()

    /** Turns the screen as game.json asks; true when that changes it (the layout is yet to follow). */
    fun applyGameConfig(config: GameConfig): Boolean {
        val requested = when (config.deviceOrientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "landscapeReverse" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (activity.requestedOrientation == requested) {
            return false
        }
        activity.requestedOrientation = requested
        return true
    }

    fun onGameScriptInjected() {
        FLog.d("GameController", "game script injected")
    }
}
