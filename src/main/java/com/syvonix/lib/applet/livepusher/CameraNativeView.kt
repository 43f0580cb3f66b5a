/*
 * Connects a camera implementation named in the host configuration to the native-view lifecycle.
 * onCreateView has to run first, because it builds the camera by reflection, creates the view and
 * stores the event handler. onInvokeNativeViewTask later dispatches to that handler, and
 * onUpdateView and onDestroyView use the same camera instance. Raw params reach the camera as
 * CameraParams through a Gson round trip, and camera events go back out through a CameraCallback
 * on the given channel. If no "camera" entry is configured, both fields stay null and every later
 * call does nothing.
 */
package com.syvonix.lib.applet.livepusher

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class CameraNativeView(private val host: Host) : INativeView {

    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // The camera implementation class is configured by the host
        host.nativeViewClasses?.get("camera")?.let {
            // Class.forName throws if the configured name cannot be loaded, and the cast throws if
            // the class does not implement ICamera; neither is caught, so the failure leaves
            // onCreateView.
            camera = Class.forName(it).newInstance() as ICamera
        }
        // Serializing params.params to JSON and parsing it back turns the untyped map into
        // CameraParams.
        val view = camera?.onCreateCamera(context, gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java), params, CameraCallback(eventChannel))
        // When there is no camera or it returns no view, a blank View is returned instead, and the
        // event handler is still requested for that blank view.
        return if (view == null) {
            val v = View(context)
            eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, v)
            v
        } else {
            view.also { eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, it) }
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera?.onDestroyCamera(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(context: Context, invokeNativeViewTaskParams: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) {
        // Names that match no branch are ignored, so the callback is never answered for them.
        when (invokeNativeViewTaskParams.eventName) {
            "cameraFrameListenerStart" -> eventHandler?.cameraFrameListenerStart(invokeNativeViewTaskParams.data, callback)
            "cameraFrameListenerStop" -> eventHandler?.cameraFrameListenerStop(invokeNativeViewTaskParams.data, callback)
            "takeCameraPhoto" -> eventHandler?.takeCameraPhoto(invokeNativeViewTaskParams.data, callback)
            "startCameraRecord" -> eventHandler?.startCameraRecord(invokeNativeViewTaskParams.data, callback)
            "stopCameraRecord" -> eventHandler?.stopCameraRecord(invokeNativeViewTaskParams.data, callback)
            "setCameraZoom" -> eventHandler?.setCameraZoom(invokeNativeViewTaskParams.data, callback)
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // Null or empty params reach the camera as null, not as a default CameraParams.
        camera?.onUpdateCamera(context, if (params.params.isNullOrEmpty()) null else gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java), params, view)
    }
}
