/*
 * Turns page-component calls into work for the named page's native containers. invoke resolves the
 * page core first, then on the UI thread passes the serialized params and the call's callbackId to
 * the canvas layout, the inline camera, the map, WebRTC, live pusher or live player container,
 * which answer the service later by that id. removeCamera and the two invoke*Task events use the
 * callback object directly. The remaining events go to operateCamera, which shares recordPath and
 * frameRecorder across calls: startCameraRecord must come before stopCameraRecord, and
 * cameraFrameListenerStart before cameraFrameListenerStop.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.barcode.BarcodeCamera
import com.syvonix.lib.applet.barcode.CameraApi
import com.syvonix.lib.applet.camera2.CameraFrameRecorder
import com.syvonix.lib.applet.camera4.CameraManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import org.json.JSONObject
import java.io.File

/**
 * The page components the service places natively over a page (its canvases, its camera, its live
 * pusher, its maps and its WebRTC videos and audios): each call goes to the component layer of the
 * page it names ("webviewId", else the current page), which answers the service's callback itself.
 * The camera's tasks (recording, the frame listener) go to the camera that runs.
 */
class NativeComponentApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * The six WebRTC events are appended to the list, so the same array both registers them and
     * drives the `in WEBRTC_APIS` branch.
     */
    override fun apis(): Array<String> = APIS

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // When no page is found, targetPageCore has already failed the callback, so returning here
        // is all that is needed.
        val pageCore = host.targetPageCore(event, param, callback) ?: return
        val params = param.toString()
        // Most containers get only this id and the params string, not the ICallback, so invoke
        // itself reports nothing for those events.
        val callbackId = callback.event.callbackId
        host.activity.runOnUiThread {
            // The else branch receives exactly the six camera task events in APIS: record start
            // and stop, frame listener start and stop, photo, and zoom.
            when (event) {
                "insertCanvas" -> pageCore.canvasLayout.insertCanvas(params, callbackId)
                "updateCanvas" -> pageCore.canvasLayout.updateCanvas(params, callbackId)
                "removeCanvas" -> pageCore.canvasLayout.removeCanvas(params, callbackId)
                "insertCamera" -> pageCore.inlineCameraView.openCamera(params, callbackId)
                "updateCamera" -> pageCore.inlineCameraView.updateCamera(params, callbackId)
                "insertNativeMap", "removeNativeMap", "updateNativeMap", "updateNativeMapMarkers" ->
                    pageCore.nativeMapContainer.dispatchEvent(event, params, callbackId)
                in WEBRTC_APIS -> pageCore.webRTCContainerView.sendEvent(event, params, callbackId)
                "removeCamera" -> if (pageCore.inlineCameraView.removeCamera(param.optInt("webviewId"))) {
                    // A missing "webviewId" reaches removeCamera as 0 through optInt; a false
                    // return becomes "no camera".
                    callback.onSuccess(apiOk(event))
                } else {
                    callback.onFail(apiFail(event, "no camera"))
                }
                "showLivePusher" -> pageCore.livePusherContainer.showLivePusher(params, callbackId)
                "updateLivePusher" -> pageCore.livePusherContainer.updateLivePusher(params, callbackId)
                "removeLivePusher" -> pageCore.livePusherContainer.removeLivePusher(params, callbackId)
                "invokeLivePusherTask" -> pageCore.livePusherContainer.invokeLivePusherTask(params, callback)
                "showLivePlayer" -> pageCore.livePlayerContainer.showLivePlayer(params, callbackId)
                "updateLivePlayer" -> pageCore.livePlayerContainer.updateLivePlayer(params, callbackId)
                "removeLivePlayer" -> pageCore.livePlayerContainer.removeLivePlayer(params, callbackId)
                "invokeLivePlayerTask" -> pageCore.livePlayerContainer.invokeLivePlayerTask(params, callback)
                else -> operateCamera(event, param, callback)
            }
        }
    }

    /** Listens to the current camera's frames for the service while the frame listener is on. */
    private var frameRecorder: CameraFrameRecorder? = null
    /**
     * One listener instance is kept so that removePreviewCallback in the stop branch removes the
     * same object that addPreviewCallback added.
     */
    private val frameCallback = object : CameraApi.PreviewCallback {
        override fun onPreviewFrame(camera: CameraApi<*>, data: ByteArray, width: Int, height: Int) {
            // Once frameRecorder is cleared to null, frames that still arrive are dropped by the
            // safe call.
            frameRecorder?.pushFrame(data, width, height)
        }
    }

    /**
     * The current camera's photo (a JPEG moved to the applet's temp folder), zoom, recording (a video
     * file in the applet's temp folder, through the recorder) and frame listener; each needs a
     * running camera.
     */
    private fun operateCamera(event: String, param: JSONObject, callback: ICallback) {
        // Every camera task needs this camera; when the lookup yields null, each one fails with
        // "no camera".
        val camera = CameraManager.getOrCreate(host).getCurrentAs<BarcodeCamera>()
        if (camera == null) {
            callback.onFail(apiFail(event, "no camera"))
            return
        }
        // Only exceptions thrown while a branch runs are caught here; the record-stop and photo
        // callbacks run later, outside this try.
        try {
            when (event) {
                "startCameraRecord" -> {
                    // The name comes from the current time in milliseconds, for example
                    // "tmp_12345.mp4", and the file goes in the applet's temp folder.
                    val name = "tmp_${System.currentTimeMillis()}.mp4"
                    camera.startRecording(FinFileResourceUtil.getTempFinFile(host.activity, host.appConfig, name), param)
                    // The path is stored only after startRecording returns without throwing, so a
                    // failed start leaves the previous value in place.
                    recordPath = "finfile://$name"
                    callback.onSuccess(apiOk(event))
                }
                "stopCameraRecord" -> {
                    // The path is read before stopping because the stop callback can run later;
                    // recordPath is not cleared, so it still names the last recording.
                    val path = recordPath
                    val stopped = camera.stopRecording { file ->
                        if (file == null) {
                            callback.onFail(apiFail(event, "record too short"))
                        } else {
                            callback.onSuccess(apiOk(event).put("tempVideoPath", path))
                        }
                    }
                    // A false return means the lambda above is not the answer, so the call fails
                    // here instead.
                    if (!stopped) {
                        callback.onFail(apiFail(event, "not recording"))
                    }
                }
                "takeCameraPhoto" -> camera.setPhotoCallback(object : CameraApi.ResultCallback<File> {
                    override fun onSuccess(result: File) {
                        val name = "tmp_${System.currentTimeMillis()}.jpg"
                        // The photo is copied with overwrite on, then the source is deleted, which
                        // moves it under a new "tmp_<millis>.jpg" name.
                        result.copyTo(FinFileResourceUtil.getTempFinFile(host.activity, host.appConfig, name), true)
                        result.delete()
                        callback.onSuccess(apiOk(event).put("tempImagePath", "finfile://$name"))
                    }

                    override fun onError(error: Throwable) {
                        callback.onFail(apiFail(event, error.message))
                    }
                })
                "setCameraZoom" -> callback.onSuccess(apiOk(event).put("zoom", camera.zoomLevel(param.optDouble("zoom").toFloat())))
                "cameraFrameListenerStart" -> {
                    // A null recorder or one no longer recording starts a fresh recorder; a start
                    // while recording changes nothing and still succeeds.
                    if (frameRecorder?.isRecording() != true) {
                        frameRecorder = CameraFrameRecorder(host, event).also { it.start() }
                        camera.addPreviewCallback(frameCallback)
                    }
                    callback.onSuccess(apiOk(event))
                }
                "cameraFrameListenerStop" -> {
                    // The local copy lets the null check and the stop act on one value.
                    val recorder = frameRecorder
                    if (recorder == null) {
                        callback.onFail(apiFail(event, "not listening"))
                    } else {
                        // The preview callback is removed before the recorder stops, so no new
                        // frame is pushed into a stopped recorder.
                        camera.removePreviewCallback(frameCallback)
                        recorder.stop()
                        frameRecorder = null
                        callback.onSuccess(apiOk(event))
                    }
                }
            }
        } catch (e: Exception) {
            // A null exception message is sent as an empty reason.
            callback.onFail(apiFail(event, e.message.orEmpty()))
        }
    }

    private var recordPath: String? = null

    private companion object {
        val WEBRTC_APIS = arrayOf("insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo", "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio")
        val APIS = arrayOf(
            "insertCanvas", "updateCanvas", "removeCanvas", "insertCamera", "updateCamera", "removeCamera",
            "showLivePusher", "updateLivePusher", "removeLivePusher", "invokeLivePusherTask",
            "showLivePlayer", "updateLivePlayer", "removeLivePlayer", "invokeLivePlayerTask",
            "startCameraRecord", "stopCameraRecord", "cameraFrameListenerStart", "cameraFrameListenerStop",
            "takeCameraPhoto", "setCameraZoom",
            "insertNativeMap", "removeNativeMap", "updateNativeMap", "updateNativeMapMarkers"
        ) + WEBRTC_APIS
    }
}
