package com.syvonix.lib.applet.livepusher

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import w7.r_2

/**
 * Forwards ICamera callbacks to the channel under fixed event names. Events without data send
 * r_2.V as their payload.
 */
class CameraCallback(private val channel: INativeView.EventChannel) : ICamera.Callback {

    override fun onError() {
        channel.send("camera_error", r_2.V)
    }

    override fun onInitDone(params: Map<String, Any>) {
        channel.send("camera_initdone", params)
    }

    override fun onScanCode(params: Map<String, Any>) {
        channel.send("camera_scancode", params)
    }

    override fun onStop() {
        channel.send("camera_stop", r_2.V)
    }
}
