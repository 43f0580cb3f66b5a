package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.media.AudioFormat
import android.media.MediaRecorder
import android.util.Log

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig.RecordFormat
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import com.syvonix.mop.plugins.common.utils.file.PluginUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

/**
 * Handles the startRecord and stopRecord applet APIs.
 */
class AudioRecordPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Identity hash of this instance, used as the key when telling an AppHost that recording is in
     * use or has ended.
     */
    private val pluginId: Int = hashCode()
    /**
     * True from the moment a start is accepted until the result listener, error listener or a
     * permission denial resets it.
     */
    private var recording = false
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    private val scopeManager: AppletScopeManager = AppletScopeManager(context, host.appId)

    /**
     * Only these two event names are routed to invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "startRecord",
            "stopRecord"
        )
    }

    /**
     * Events other than the two listed fall through the when and get no callback.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {

        when (event) {

            "startRecord" -> {
                val request = ScopeRequest()
                request.addScope("scope.record")
                // The callback gets the scope grant result; only on true does recording proceed,
                // otherwise the denial is reported back to the scope manager before the caller is
                // told.
                scopeManager.requestScope(host, request) { result ->
                    if (result) {
                        registerScopeListener()
                        startRecording(event, callback)
                    } else {
                        scopeManager.authResultCallback("scope.record", false)
                        callback.authDeny(event)
                    }
                }
            }

            "stopRecord" -> {
                stopRecording(param, callback)
            }
        }
    }

    /**
     * RecordHelper is a singleton, so a recorder still running when this plugin is destroyed is
     * stopped here rather than left active.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (RecordHelper.getInstance().getState() != RecordHelper.RecordState.IDLE) {
            RecordHelper.getInstance().stop()
        }

        scopeManager.unregisterScopeChange()
    }

    /**
     * Lets a later revocation of "scope.record" stop an ongoing recording even though no
     * stopRecord call was made.
     */
    private fun registerScopeListener() {
        scopeManager.registerScopeChange(object : AppletScopeManager.AppletScopeListener {
            override fun onScopeChanged(scopeBean: AppletScopeBean) {
                when (scopeBean.scope) {
                    "scope.record" -> {
                        if (scopeBean.isDisallow) {
                            // An empty param and a null callback are passed because no applet
                            // request is waiting for a reply here.
                            stopRecording(JSONObject(), null)
                        }
                    }
                }
            }
        })
    }

    /**
     * Succeeds right away; the recorded file is delivered separately through the result listener
     * set in startRecording.
     */
    private fun stopRecording(param: JSONObject, callback: ICallback?) {
        RecordHelper.getInstance().stop()
        callback?.onSuccess(JSONObject())

    }

    private fun startRecording(event: String, callback: ICallback) {
        // Rejects overlapping starts, since all requests share one RecordHelper instance.
        if (recording) {
            callback.onFail(JSONObject().put("errMsg", "Recording in progress..."))
            return
        }

        // Set before the asynchronous permission request so a second call made while it is pending
        // is also rejected.
        recording = true
        askForPermissions(host.activity, Manifest.permission.RECORD_AUDIO)
            .onGranted {
                scopeManager.authResultCallback("scope.record", true)

                val recordConfig = RecordConfig()

                recordConfig.setSampleRate(8000)
                val source = "auto"
                // With source fixed at "auto", none of the named cases match, so the else branch
                // sets MediaRecorder.AudioSource.DEFAULT.
                when {
                    source.equals("mic") -> recordConfig.setAudioSource(
                        MediaRecorder.AudioSource.MIC)
                    source.equals("camcorder") -> recordConfig.setAudioSource(
                        MediaRecorder.AudioSource.CAMCORDER)
                    source.equals("voice_recognition") -> recordConfig.setAudioSource(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    source.equals("voice_communication") -> recordConfig.setAudioSource(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    else -> recordConfig.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
                }

                recordConfig.setRecordDir(tempDirProvider.getDirForWrite().absolutePath)
                val fileType = "mp3"
                // fileType is "mp3", so this resolves to RecordFormat.MP3 and the mono channel
                // branch below is taken.
                val format: RecordFormat = when (fileType) {
                    "aac" -> RecordFormat.AAC
                    "wav" -> RecordFormat.WAV
                    "mp3" -> RecordFormat.MP3
                    "pcm" -> RecordFormat.PCM
                    "PCM" -> RecordFormat.PCM
                    else -> RecordFormat.MP3
                }
                recordConfig.setFormat(format)

                if (recordConfig.format == RecordFormat.MP3) {
                    recordConfig.setChannelConfig(AudioFormat.CHANNEL_IN_MONO) // mp3格式 1
                } else {
                    recordConfig.setChannelConfig(AudioFormat.CHANNEL_IN_STEREO)
                }
                val validDuration = 60000
                val maxDuration = 600000
                // Math.min(60000, 600000) gives 60000, which is passed as the maximum duration.
                val minDuration = Math.min(validDuration, maxDuration)

                recordConfig.setMaxDuration(minDuration.toLong())

                RecordHelper.getInstance().setRecordDataListener { }

                // Each state change is mirrored to an AppHost: RECORDING marks the plugin as using
                // the recorder, and any other state cancels that mark.
                RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                    override fun onStateChange(recordState: RecordHelper.RecordState?) {
                        when (host) {
                            is AppHost -> {
                                if (recordState == RecordHelper.RecordState.RECORDING) {
                                    host.notifyUsingRecord(pluginId)
                                } else {
                                    host.cancelUsing(pluginId, true)
                                }
                            }
                        }
                    }

                    // Clears the in-use mark and the recording flag so a later startRecord can
                    // proceed.
                    override fun onError(errorMsg: String?) {
                        when (host) {
                            is AppHost -> {
                                host.cancelUsing(pluginId, true)
                            }
                        }
                        callback.onFail(JSONObject().put("errMsg", errorMsg ?: ""))
                        recording = false
                    }
                })

                RecordHelper.getInstance().setRecordResultListener(object : RecordResultListener {
                    override fun onResult(file: File, duration: Long) {
                        val tempFilePath = file.absolutePath
                        callback.onSuccess(JSONObject()
                                .put("tempFilePath", "finfile://${tempFilePath.substringAfterLast("/", tempFilePath)}"))
                        recording = false
                    }
                })

                // Listeners are set before start so no state change or result is missed.
                RecordHelper.getInstance().start(buildRecordPath(recordConfig.recordDir, recordConfig.format), recordConfig)
            }.onDenied {
                // Both refusal paths report false for the scope and reset the recording flag so
                // the applet can try again.
                scopeManager.authResultCallback("scope.record", false)
                callback.unauthorized(event, it)
                recording = false
            }.onDisallowByApplet {
                scopeManager.authResultCallback("scope.record", false)
                callback.disableAuthorized(event)
                recording = false
            }.go()
    }

    /**
     * Returns null when the directory cannot be created; otherwise
     * "<dir>/tmp_record_<yyyyMMdd_HH_mm_ss><extension>", the timestamp coming from
     * PluginUtils.formatDate with the given pattern and the extension from the format.
     */
    private fun buildRecordPath(dir: String, format: RecordFormat): String? {
        val dirCreated = PluginUtils.createDir(dir)
        if (!dirCreated) {
            Log.w("InnerApi", "文件夹创建失败：${dir}")
            return null
        }
        return String.format(
            Locale.getDefault(),
            "%s/%s%s",
            dir,
            String.format(
                Locale.getDefault(),
                "tmp_record_%s",
                PluginUtils.formatDate(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
            ),
            format.getExtension()
        )
    }

}
