/*
 * Reports display rotation changes to the game as onDeviceOrientationChange events, and lets the
 * game request an orientation through setDeviceOrientation. Two watchers run only when the applet
 * is a game: a configuration callback registered with ActivityHooker from onCreate to onDestroy,
 * and a sensor listener enabled from onResume to onPause. Both compare the display rotation with
 * the shared rotation field and update it after notifying, so whichever sees a change first
 * reports it and the other then finds nothing new.
 */
package com.syvonix.lib.applet.api.game

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import com.syvonix.lib.applet.adaptive.ActivityHooker
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.interfaces.api.ApiHandlerAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class GameConfigModule(activity: FinAppHomeActivity) : BaseGameModule(activity) {
    /**
     * Last recorded rotation, starting from the display rotation at construction; read and written
     * by both watchers.
     */
    private var rotation: Int = activity.windowManager.defaultDisplay.rotation

    private val hooker: ActivityHooker by lazy {
        ActivityHooker.obtain(activity)
    }

    private val hookerCallback by lazy {
        object : ActivityHooker.Callback() {
            /**
             * Captured when the lazy callback is first built, which for games is in onCreate.
             */
            private var lastOrientation = activity.resources.configuration.orientation

            override fun onConfigurationChanged(newConfig: Configuration) {
                // A configuration change alone is not enough; the display rotation must also
                // differ from the last recorded one.
                if (newConfig.orientation != lastOrientation) {
                    val currentRotation = activity.windowManager.defaultDisplay.rotation
                    if (currentRotation != this@GameConfigModule.rotation) {
                        notifyOrientationChange(currentRotation)
                        this@GameConfigModule.rotation = currentRotation
                    }
                    lastOrientation = newConfig.orientation
                }

            }
        }
    }

    private val orientationEventListener by lazy {
        object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN arrives when the device is close to flat. The sensor angle
                // itself is never used, only the display rotation.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
                val currentRotation = activity.windowManager.defaultDisplay.rotation
                if (currentRotation != this@GameConfigModule.rotation) {
                    notifyOrientationChange(currentRotation)
                    this@GameConfigModule.rotation = currentRotation
                }
            }
        }
    }

    private val supportedActions: Map<String, ApiHandler> by lazy {
        mapOf("setDeviceOrientation" to object : ApiHandlerAdapter() {
            override fun handle(event: String, data: JSONObject, callback: ICallback) {
                try {
                    val orientation = data.optString("value")
                    // Success is reported only when the GameManager runs the completion block. A
                    // missing value is passed on as an empty string, and any exception thrown here
                    // goes to onFail.
                    gameManager.setDeviceOrientation(orientation) {
                        callback.onSuccess(apiOk(event))
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    callback.onFail(apiFail(event, t))
                }
            }
        })
    }

    override fun apiHandlers(): Map<String, ApiHandler> {
        return supportedActions
    }

    override fun onCreate() {
        super.onCreate()
        if (isGame()) {
            hooker.addCallback(hookerCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isGame()) {
            hooker.removeCallback(hookerCallback)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isGame()) {
            orientationEventListener.disable()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isGame()) {
            orientationEventListener.enable()
        }
    }

    private fun notifyOrientationChange(orientation: Int) {
        // Maps the rotation to the value sent; for example, ROTATION_90 sends
        // {"value":"landscape"}. ROTATION_180 and any other value send no event, though the
        // callers still record the new rotation.
        val value = when (orientation) {
            Surface.ROTATION_0 -> {
                "portrait"
            }
            Surface.ROTATION_90 -> {
                "landscape"
            }
            Surface.ROTATION_180 -> {
                return
            }
            Surface.ROTATION_270 -> {
                "landscapeReverse"
            }
            else -> {
                return
            }
        }
        val params = JSONObject().put("value", value).toString()
        gameManager.dispatchEvent("onDeviceOrientationChange", params)
    }
}
