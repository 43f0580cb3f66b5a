package com.syvonix.lib.applet.main

import org.json.JSONObject
import java.util.WeakHashMap

/**
 * A game applet's state in its container activity: whether its service is ready, and the game
 * config the service last sent. Work waiting for the service runs once it is ready.
 */
class AppletController private constructor() {

    var isGameServiceReady = false
        private set

    var gameConfig: JSONObject? = null
        private set

    private val readyActions = mutableListOf<Runnable>()

    fun onGameServiceReady() {
        isGameServiceReady = true
        val actions = readyActions.toList()
        readyActions.clear()
        actions.forEach { it.run() }
    }

    /**
     * Runs [action] now when the service is ready, else once it is.
     */
    fun doOnGameServiceReady(action: Runnable) {
        if (isGameServiceReady) action.run() else readyActions.add(action)
    }

    fun updateGameConfig(config: String) {
        gameConfig = JSONObject(config)
    }

    companion object {
        private val controllers = WeakHashMap<FinAppHomeActivity, AppletController>()

        @JvmStatic
        fun get(activity: FinAppHomeActivity): AppletController =
            synchronized(controllers) { controllers.getOrPut(activity) { AppletController() } }
    }
}
