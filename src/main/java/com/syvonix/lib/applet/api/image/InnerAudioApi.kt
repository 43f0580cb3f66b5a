/*
 * Serves two separate audio paths through two lazily built `InnerAudioContextManager` instances.
 * The voice calls use a manager with no listener and key its contexts by the resolved local file
 * path. `currentSrc` records which path is current, so pause and stop know what to act on.
 * `innerAudio` passes per-id operations to the second manager, whose events are forwarded to the
 * service. `getAvailableAudioSources` answers with a fixed list.
 */
package com.syvonix.lib.applet.api.image

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ExtensionUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plays one voice file at a time: starting a path with no context destroys the previous current
 * context first. The applet's audio contexts (innerAudio) are kept apart, by the script's ids.
 */
internal class InnerAudioApi constructor(
    private val host: Host
) : BaseApi(host.activity) {

    companion object {
        private const val PLAY_VOICE = "playVoice"
        private const val PAUSE_VOICE = "pauseVoice"
        private const val STOP_VOICE = "stopVoice"
        private const val GET_AVAILABLE_AUDIO_SOURCES = "getAvailableAudioSources"
        private const val INNER_AUDIO = "innerAudio"
    }

    /**
     * The voice manager has no listener, so its contexts' events are not forwarded, and each
     * context's id equals its resolved file path.
     */
    private val innerAudioContextManager by lazy {
        InnerAudioContextManager(null, host)
    }

    /** The applet's audio contexts; their events go to the service as onInnerAudio {audioId, method, data}. */
    private val audioContexts by lazy {
        InnerAudioContextManager(object : InnerAudioContextListener {
            override fun onEvent(id: String, event: String, data: JSONObject) {
                host.sendToServiceJSBridge(
                    "onInnerAudio", JSONObject().put("audioId", id).put("method", event).put("data", data).toString()
                )
            }
        }, host)
    }

    /**
     * Path of the current voice context, set by `playVoice` and cleared by `stopVoice`; pause
     * leaves it set.
     */
    private var currentSrc: String? = null

    override fun apis(): Array<String> {
        return arrayOf(
            PLAY_VOICE,
            PAUSE_VOICE,
            STOP_VOICE,
            GET_AVAILABLE_AUDIO_SOURCES,
            INNER_AUDIO
        )
    }

    /**
     * Events outside the five listed make no callback at all.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            PLAY_VOICE -> playVoice(param, callback)
            PAUSE_VOICE -> pauseVoice(callback)
            STOP_VOICE -> stopVoice(callback)
            GET_AVAILABLE_AUDIO_SOURCES -> getAvailableAudioSources(callback)
            INNER_AUDIO -> innerAudio(param, callback)
        }
    }

    /**
     * One operation ("method") on the audio context "audioId": create and setSrc take its
     * attributes (src, startTime in s, autoplay, loop, obeyMuteSwitch, volume, playbackRate), seek
     * its "position" (s).
     */
    private fun innerAudio(param: JSONObject, callback: ICallback) {
        val id = param.optString("audioId")
        val src = param.optString("src")
        // Missing attributes default to startTime 0, volume 1.0 and playbackRate 1.0, and autoplay
        // and loop default to false; volume and rate are narrowed from double to float.
        val startTime = param.optDouble("startTime", 0.0)
        val autoplay = param.optBoolean("autoplay")
        val loop = param.optBoolean("loop")
        val volume = param.optDouble("volume", 1.0).toFloat()
        val rate = param.optDouble("playbackRate", 1.0).toFloat()
        // Play, pause, seek, stop and destroy on an unknown audioId do nothing in the manager, yet
        // still report success below.
        when (param.optString("method")) {
            "create" -> audioContexts.createContext(id, src, startTime, autoplay, loop, volume, rate)
            "setSrc" -> audioContexts.setContextSource(
                id, src, autoplay, loop, startTime, param.optBoolean("obeyMuteSwitch"), volume, rate
            )
            "play" -> audioContexts.playContext(id)
            "pause" -> audioContexts.pauseContext(id)
            "seek" -> audioContexts.seekContext(id, param.optDouble("position"))
            "stop" -> audioContexts.stopContext(id)
            "destroy" -> audioContexts.destroyContext(id)
            else -> {
                // Only an unrecognised method fails, and the return skips the success callback.
                callback.fail("unknown method")
                return
            }
        }
        callback.onSuccess(null)
    }

    /**
     * The sources are a constant list, not read from the device, and the reply carries errMsg
     * "getAvailableAudioSources:ok".
     */
    private fun getAvailableAudioSources(callback: ICallback) {
        val ret = JSONObject()
        val audioSources = JSONArray()
        audioSources.put("auto")
        audioSources.put("mic")
        audioSources.put("camcorder")
        audioSources.put("voice_recognition")
        audioSources.put("voice_communication")
        ret.put("audioSources", audioSources)
        ret.put("errMsg", "$GET_AVAILABLE_AUDIO_SOURCES:ok")
        callback.onSuccess(ret)
    }

    /**
     * Pausing keeps `currentSrc`, so a later `playVoice` with the same path finds the context and
     * restarts it.
     */
    private fun pauseVoice(callback: ICallback) {
        when {
            currentSrc == null -> callback.onFail()
            currentSrc.isNullOrBlank() -> callback.onFail()
            else -> {
                currentSrc?.let {
                    innerAudioContextManager.pauseContext(it)
                }
                callback.onSuccess(null)
            }
        }
    }

    /**
     * Stopping destroys the context and clears `currentSrc`, so pause and stop then fail until the
     * next `playVoice`.
     */
    private fun stopVoice(callback: ICallback) {
        when {
            currentSrc == null -> callback.onFail()
            currentSrc.isNullOrBlank() -> callback.onFail()
            else -> {
                currentSrc?.let {
                    innerAudioContextManager.destroyContext(it)
                }
                currentSrc = null
                callback.onSuccess(null)
            }
        }
    }

    private fun playVoice(param: JSONObject, callback: ICallback) {
        if (ExtensionUtils.isInvalidParam(param)) {
            callback.onFail()
            return
        }
        val src = resolveLocalPath(param.optString("filePath"))
        if (src.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val duration = param.optLong("duration")
        // `optLong` yields 0 when duration is missing, so a missing or non-positive duration fails
        // with "duration invalid".
        if (duration <= 0) {
            callback.fail("duration invalid")
            return
        }
        val innerAudioContext = innerAudioContextManager.findContext(src)
        // A new path first destroys the previous current context, so the voice manager holds at
        // most one context besides any still ending.
        if (innerAudioContext == null) {
            currentSrc?.let {
                innerAudioContextManager.destroyContext(it)
            }
            currentSrc = src
            // The context is created with autoplay false, and the `setContextSource` call below
            // starts it; `onEnd` drops the context by its path once playback finishes.
            innerAudioContextManager.createContext(
                src, src, 0.0, false, false, 1F, 1F, duration,
                object : InnerAudioContext.OnEndCallback {
                    override fun onEnd() {
                        innerAudioContextManager.destroyContext(src)
                    }
                }
            )
            innerAudioContextManager.setContextSource(src, src, true, false, 0.0, false, 1F, 1F, duration)
            callback.onSuccess(null)
        } else {
            currentSrc = src
            // Reusing a known path re-sources the existing context from 0.0 with autoplay, instead
            // of creating a new one.
            innerAudioContext.setSource(src, true, false, 0.0, false, 1F, 1F, duration)
            callback.onSuccess(null)
        }
    }

    private fun resolveLocalPath(path: String?): String? {
        return when {
            path.isNullOrBlank() -> null
            URLUtil.isNetworkUrl(path) -> null
            path.startsWith("finfile://") -> host.appConfig.getLocalFileAbsolutePath(context, path)
            else -> null
        }
    }
}
