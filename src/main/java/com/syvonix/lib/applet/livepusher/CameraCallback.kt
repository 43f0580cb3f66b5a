package com.syvonix.lib.applet.livepusher

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView

/**
 * Forwards ICamera callbacks to the channel under fixed event names. Events without data send
 * an empty map as their payload.
 */
class CameraCallback(private val channel: INativeView.EventChannel) : ICamera.Callback {

    override fun onError() {
        channel.send("camera_error", emptyMap())
    }

    override fun onInitDone(params: Map<String, Any>) {
        channel.send("camera_initdone", params)
    }

    override fun onScanCode(params: Map<String, Any>) {
        channel.send("camera_scancode", params)
    }

    override fun onStop() {
        channel.send("camera_stop", emptyMap())
    }
}
