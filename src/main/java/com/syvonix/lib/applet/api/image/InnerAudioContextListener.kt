package com.syvonix.lib.applet.api.image

import org.json.JSONObject

/**
 * Hears an audio context's events by the applet's names for them (onCanplay, onPlay, onPause,
 * onStop, onEnded, onError, onSeeking, onSeeked), with their data.
 */
internal interface InnerAudioContextListener {
    fun onEvent(id: String, event: String, data: JSONObject)
}
