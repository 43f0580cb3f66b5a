/*
 * Exposes a "recorderManager" API that lets an applet start, pause, resume and stop audio
 * recording through the shared RecordHelper singleton, and reports progress back to the page as
 * events. invoke routes each call by its "method" field; start passes a "scope.record" check, then
 * the RECORD_AUDIO permission, then builds a RecordConfig and registers frame, state and result
 * listeners before starting. Each operation first reads RecordHelper's state and either acts or
 * reports a state-specific failure, both to the callback and as an "onError" event. Every event
 * goes through sendEvent, whose target bridge depends on the invokeByJSSDK flag of the most recent
 * call. Audio frames are handed to an AudioFrameManager created per start, and onDestroy stops
 * recording and releases every manager created.
 */
package com.syvonix.mop.plugins.apis.media

import android.media.AudioFormat
import android.media.MediaRecorder
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.disableAuthorizedMsg
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.unauthorizedMsg
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.utils.file.PluginUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnFrameListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class RecordManagerPlugin(private val host: Host) : AppletApi(host.activity) {

    companion object {
        /**
         * Used as the default frameSize in startRecord; with 0, onFrame returns at once, so no
         * frames reach the frame manager.
         */
        const val DEFAULT_ID = 0
    }

    /**
     * Overwritten on every invoke, so listener events from an earlier start use the flag of
     * whichever call came last.
     */
    private var invokeByJsSdk = false
    /**
     * Points to the manager of the latest start; the listeners read this field when they fire, not
     * a copy taken at start time.
     */
    private lateinit var audioFrameManager: AudioFrameManager
    /**
     * Keeps every manager ever created so that onDestroy can release each one, not just the
     * latest.
     */
    private val audioFrameManagers = arrayListOf<AudioFrameManager>()
    /**
     * Identifies this plugin's recording use to AppHost in notifyUsingRecord and cancelUsing
     * calls.
     */
    private val usingId = this.hashCode()

    private val scopeManager: AppletScopeManager by lazy {
        AppletScopeManager(context, host.appId)
    }
    /**
     * Supplies the directory into which recordings are written; see createRecordFilePath.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    override fun apis(): Array<String> {
        return arrayOf("recorderManager")
    }

    /**
     * data is only read by start; pause receives the whole param because it checks a top-level
     * "type" field.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        invokeByJsSdk = param.optBoolean("invokeByJSSDK")
        val data = param.optJSONObject("data")
        when (param.optString("method")) {
            "start" -> {
                // Start passes two gates: the applet scope here, then the Android RECORD_AUDIO
                // permission inside startRecord.
                requestRecordScope(callback) {
                    startRecord(event, data, callback)
                }
            }
            "pause" -> {
                pauseRecord(param, callback)
            }
            "resume" -> {
                // Resume repeats the scope check itself, but only when recording is paused.
                resumeRecord(callback)
            }
            "stop" -> {
                stopRecord(callback)
            }
            else -> {
                // An unknown method fails the callback without sending an onError event.
                callback.onFail()
            }
        }
    }

    /**
     * Stops any recording that is not IDLE, including a paused one, so the singleton is left ready
     * for another plugin instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        val recordHelper = RecordHelper.getInstance()
        if (recordHelper.state != RecordHelper.RecordState.IDLE) {
            recordHelper.stop()
        }
        audioFrameManagers.forEach { audioFrameManager ->
            audioFrameManager.release()
        }
        (host as? AppHost)?.cancelUsing(usingId, tip = true)
    }

    /**
     * Only RECORDING or PAUSE can be stopped; the "onStop" event carrying the file is sent later
     * by the result listener registered in startRecord.
     */
    private fun stopRecord(callback: ICallback) {
        val recordHelper = RecordHelper.getInstance()
        when (recordHelper.state) {
            RecordHelper.RecordState.RECORDING, RecordHelper.RecordState.PAUSE -> {
                recordHelper.stop()
                callback.onSuccess(JSONObject())
            }
            // A second stop after finishing gets a specific message, both on the callback and as
            // an event.
            RecordHelper.RecordState.FINISH -> {
                callback.fail(errMsg = "audio is stop, don't stop record again")
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is stop, don't stop record again")
                })
            }
            else -> {
                // Covers IDLE and any other state in which nothing can be stopped.
                callback.onFail()
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail stop record fail")
                })
            }
        }
    }

    /**
     * Runs onGranted only if "scope.record" is granted; on denial it records the refusal with the
     * scope manager and reports errno 103.
     */
    private fun requestRecordScope(callback: ICallback, onGranted: () -> Unit) {
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.record")
        scopeManager.requestScope(host, scopeRequest) { granted ->
            if (granted) {
                onGranted()
            } else {
                scopeManager.authResultCallback("scope.record", false)
                callback.fail(errMsg = "auth deny")
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail auth deny")
                    addProperty("errno", 103)
                })
            }
        }
    }

    /**
     * Rounds the frame size (in KB) up to a multiple of the recorder's buffer size.
     */
    private fun alignFrameSize(frameSize: Long, bufferSize: Int): Long {
        // Clamping to 1 avoids division by zero; with bufferSize 0 or below the result is simply
        // frameSize * 1024.
        val safeBuffer = max(1, bufferSize)
        val sizeBytes = (frameSize * 1024).toDouble()
        // Example: frameSize 4 and bufferSize 1280 give 4096 / 1280 = 3.2, ceil gives 4, and the
        // result is 5120 bytes.
        return ceil(sizeBytes / safeBuffer).toLong() * safeBuffer
    }

    /**
     * Validates data and state, then asks for the permission; the recorder itself is only
     * configured and started inside startRecorder once permission is granted.
     */
    private fun startRecord(event: String, data: JSONObject?, callback: ICallback) {
        if (data == null) {
            callback.fail(errMsg = "start record fail")
            sendEvent("onError", JsonObject().apply {
                addProperty("errMsg", "operateRecorder:fail start record fail")
            })
            return
        }
        val recordHelper = RecordHelper.getInstance()
        when (recordHelper.state) {
            RecordHelper.RecordState.IDLE -> {
                // Duration is in milliseconds and defaults to 60000; zero or negative values are
                // rejected, and larger ones are later capped at 600000.
                val duration = data.optInt("duration", 60 * 1000)
                if (duration <= 0) {
                    callback.fail(errMsg = "start record fail")
                    sendEvent("onError", JsonObject().apply {
                        addProperty("errMsg", "operateRecorder:fail start record fail")
                    })
                    return
                }
                // Defaults are 8000 Hz, 2 channels and mp3; any channel count other than 1 becomes
                // stereo, and unknown formats fall back to MP3.
                val sampleRate = data.optInt("sampleRate", 8000)
                val channels = data.optInt("numberOfChannels", 2)
                val format = data.optString("format", "mp3")
                // frameSize is in KB, as alignFrameSize multiplies it by 1024.
                val frameSize = data.optLong("frameSize", DEFAULT_ID.toLong())
                // The check keeps frameSize within Int range before it is multiplied into bytes.
                if (frameSize > Int.MAX_VALUE) {
                    callback.fail(errMsg = "start record fail frameSize is greater than 2147483647")
                    sendEvent("onError", JsonObject().apply {
                        addProperty("errMsg", "operateRecorder:fail frameSize is greater than 2147483647")
                    })
                    return
                }
                // Unrecognised audioSource values, including the default "auto", map to
                // MediaRecorder.AudioSource.DEFAULT.
                val audioSource = data.optString("audioSource", "auto")
                // Order inside this lambda matters: the frame manager starts before prepare,
                // prepare's buffer size feeds alignFrameSize, and all listeners are set before
                // start so no frame or state change is missed.
                val startRecorder = {
                    scopeManager.authResultCallback("scope.record", true)
                    val config = RecordConfig()
                    config.sampleRate = sampleRate
                    config.audioSource = when (audioSource) {
                        "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                        "mic" -> MediaRecorder.AudioSource.MIC
                        "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                        "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        else -> MediaRecorder.AudioSource.DEFAULT
                    }
                    config.recordDir = tempDirProvider.getDirForWrite().absolutePath
                    config.format = when (format) {
                        "PCM", "pcm" -> RecordConfig.RecordFormat.PCM
                        "wav" -> RecordConfig.RecordFormat.WAV
                        "aac" -> RecordConfig.RecordFormat.AAC
                        else -> RecordConfig.RecordFormat.MP3
                    }
                    config.channelConfig = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
                    config.maxDuration = min(duration, 10 * 60 * 1000).toLong()
                    audioFrameManager = AudioFrameManager(host, invokeByJsSdk)
                    audioFrameManagers += audioFrameManager
                    audioFrameManager.start()
                    val bufferSize = RecordHelper.getInstance().prepare(config)
                    val frameSizeAligned = alignFrameSize(frameSize, bufferSize)
                    RecordHelper.getInstance().setRecordDataListener(object : OnFrameListener {
                        // Frames are dropped when frameSize was not positive, and also once the
                        // recorder reports FINISH.
                        override fun onFrame(bs: ByteArray) {
                            if (frameSize <= 0) {
                                return
                            }
                            if (RecordHelper.getInstance().state != RecordHelper.RecordState.FINISH) {
                                // Frames are forwarded with the flag false; the closing call with
                                // true comes from the state listener on FINISH.
                                audioFrameManager.writeFrame(bs, frameSizeAligned, false)
                            }
                        }
                    })
                    RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                        // Any state other than RECORDING, such as a pause, releases the host's
                        // in-use marker, so pausing clears it and resuming sets it again.
                        override fun onStateChange(state: RecordHelper.RecordState?) {
                            (host as? AppHost)?.run {
                                if (state == RecordHelper.RecordState.RECORDING) {
                                    notifyUsingRecord(usingId)
                                } else {
                                    cancelUsing(usingId, tip = true)
                                }
                            }
                            if (state == RecordHelper.RecordState.FINISH) {
                                // On FINISH the manager gets a final call with no bytes and the
                                // flag set to true.
                                audioFrameManager.writeFrame(null, frameSizeAligned, true)
                            }
                        }

                        // Recorder errors release the in-use marker and are forwarded with errCode
                        // 10001 and the recorder's own message.
                        override fun onError(error: String?) {
                            (host as? AppHost)?.cancelUsing(usingId, tip = true)
                            sendEvent("onError", JsonObject().apply {
                                addProperty("errCode", 10001)
                                addProperty("errMsg", error)
                            })
                        }
                    })
                    RecordHelper.getInstance().setRecordResultListener(object : RecordResultListener {
                        override fun onResult(file: File, duration: Long) {
                            val path = file.absolutePath
                            val tempFilePath = "finfile://" + path.substringAfterLast("/", path)
                            sendEvent("onStop", JsonObject().apply {
                                addProperty("tempFilePath", tempFilePath)
                                addProperty("duration", duration)
                                addProperty("fileSize", file.length())
                            })
                        }
                    })
                    RecordHelper.getInstance().start(createRecordFilePath(config.recordDir, config.format), config)
                    callback.onSuccess(JSONObject())
                    sendEvent("onStart", JsonObject())
                }
                // The permission request is asynchronous; only onGranted runs startRecorder, which
                // confirms the scope as granted.
                askForPermissions(host.activity, "android.permission.RECORD_AUDIO")
                    .onGranted {
                        startRecorder()
                    }
                    .onDenied { permissions ->
                        scopeManager.authResultCallback("scope.record", false)
                        // Denied permissions are reported to the scope manager as a refusal and
                        // named in both the callback and the event message.
                        callback.unauthorized(event, permissions)
                        sendEvent("onError", JsonObject().apply {
                            addProperty("errMsg", unauthorizedMsg("operateRecorder", permissions))
                        })
                    }
                    .onDisallowByApplet {
                        // Covers the case where the applet itself is not allowed the permission,
                        // as opposed to the user denying it.
                        scopeManager.authResultCallback("scope.record", false)
                        callback.disableAuthorized(event)
                        sendEvent("onError", JsonObject().apply {
                            addProperty("errMsg", disableAuthorizedMsg("operateRecorder"))
                        })
                    }
                    .go()
            }
            // A second start while recording is rejected without touching the running recorder.
            RecordHelper.RecordState.RECORDING -> {
                callback.fail(errMsg = "audio is recording, don't start record again")
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is recording, don't start record again")
                })
            }
            else -> {
                // Any other state, such as PAUSE or FINISH, makes start fail; only IDLE can start.
                callback.fail(errMsg = "start record fail")
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail start record fail")
                })
            }
        }
    }

    /**
     * Returns null if the directory cannot be created; otherwise
     * "<dir>/tmp_record_<timestamp><extension>", with the extension taken from the format.
     */
    private fun createRecordFilePath(dir: String, format: RecordConfig.RecordFormat): String? {
        if (!PluginUtils.createDir(dir)) {
            FLog.w("RecordManagerPlugin", "文件夹创建失败：$dir")
            return null
        }
        // The timestamp has second resolution, so two recordings started within the same second
        // get the same name.
        val formatter = SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE)
        val tempFileName = "tmp_record_" + PluginUtils.formatDate(formatter)
        return "%s/%s%s".format(dir, tempFileName, format.extension)
    }

    /**
     * Pausing only works while RECORDING; a second pause gets its own message.
     */
    private fun pauseRecord(data: JSONObject, callback: ICallback) {
        val recordHelper = RecordHelper.getInstance()
        when (recordHelper.state) {
            RecordHelper.RecordState.RECORDING -> {
                recordHelper.pause()
                callback.onSuccess(JSONObject())
                sendEvent("onPause", JsonObject())
            }
            RecordHelper.RecordState.PAUSE -> {
                callback.fail(errMsg = "audio is pause, don't pause record again")
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is pause, don't pause record again")
                })
            }
            else -> {
                // A pause raised by the app entering the background, when not recording, ends with
                // no callback and no event.
                if (data.has("type") && data.optString("type") == "onAppEnterBackground") {
                    return
                }
                callback.onFail()
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail pause record fail")
                })
            }
        }
    }

    /**
     * Resuming works only from PAUSE, and only after the scope is confirmed again.
     */
    private fun resumeRecord(callback: ICallback) {
        val recordHelper = RecordHelper.getInstance()
        when (recordHelper.state) {
            RecordHelper.RecordState.RECORDING -> {
                callback.fail(errMsg = "audio is recording, don't resume record again")
                sendEvent(
                    "onError", JsonObject().apply {
                        addProperty(
                            "errMsg",
                            "operateRecorder:fail audio is recording, don't resume record again"
                        )
                    })
            }
            RecordHelper.RecordState.PAUSE -> {
                requestRecordScope(callback) {
                    // The state listener then sees RECORDING and marks the host as in use again.
                    RecordHelper.getInstance().resume()
                    callback.onSuccess(JSONObject())
                    sendEvent("onResume", JsonObject())
                }
            }
            else -> {
                callback.onFail()
                sendEvent("onError", JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail resume record fail")
                })
            }
        }
    }

    /**
     * Wraps each event as {"method": event, "data": data} under the "onRecorderManager" name, sent
     * to the web bridge for JS SDK calls and to the service bridge otherwise.
     */
    private fun sendEvent(event: String, data: JsonObject) {
        val result = JsonObject()
        result.addProperty("method", event)
        result.add("data", data)
        val json = result.toString()
        if (invokeByJsSdk) {
            host.sendToWebJSBridge("onRecorderManager", json, -1)
        } else {
            host.sendToServiceJSBridge("onRecorderManager", json)
        }
    }
}
