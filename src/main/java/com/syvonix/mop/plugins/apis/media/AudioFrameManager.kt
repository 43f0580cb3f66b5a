package com.syvonix.mop.plugins.apis.media

import android.util.Base64
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Cuts a recording's PCM into frames of the size the applet asked for and sends each to it as the
 * recorder manager's "onFrameRecorded" event (the frame as an ArrayBuffer, in __nativeBuffers__),
 * through the bridge the recording was started from. The last frame holds what is left and is
 * flagged isLastFrame. Frames are taken between start and release (or the last frame).
 */
class AudioFrameManager(private val host: Host, private val invokeByJsSdk: Boolean) {

    private val pending = ByteArrayOutputStream()

    private var started = false

    fun start() {
        started = true
    }

    /**
     * No frame is sent for a frame size of 0 or less: the applet asked for none.
     */
    fun writeFrame(bytes: ByteArray?, frameSize: Long, isLast: Boolean) {
        if (!started || frameSize <= 0) {
            return
        }
        bytes?.let { pending.write(it) }
        val all = pending.toByteArray()
        var offset = 0
        while (all.size - offset >= frameSize) {
            send(all.copyOfRange(offset, offset + frameSize.toInt()), false)
            offset += frameSize.toInt()
        }
        pending.reset()
        if (isLast) {
            send(all.copyOfRange(offset, all.size), true)
            started = false
        } else {
            pending.write(all, offset, all.size - offset)
        }
    }

    fun release() {
        started = false
        pending.reset()
    }

    private fun send(frame: ByteArray, isLastFrame: Boolean) {
        val buffer = JSONObject()
            .put("key", "frameBuffer")
            .put("base64", Base64.encodeToString(frame, Base64.NO_WRAP))
        val data = JSONObject()
            .put("isLastFrame", isLastFrame)
            .put("__nativeBuffers__", JSONArray().put(buffer))
        val json = JSONObject().put("method", "onFrameRecorded").put("data", data).toString()
        if (invokeByJsSdk) {
            host.sendToWebJSBridge("onRecorderManager", json, -1)
        } else {
            host.sendToServiceJSBridge("onRecorderManager", json)
        }
    }
}
