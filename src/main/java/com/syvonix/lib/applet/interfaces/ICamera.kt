package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A camera engine that the host app names (native view class "camera") for the page's camera.
 */
interface ICamera {

    interface Callback {
        fun onInitDone(params: Map<String, Any>)

        fun onScanCode(params: Map<String, Any>)

        fun onStop()

        fun onError()
    }

    /**
     * The page's camera tasks; each answers through the callback.
     */
    interface EventHandler {
        fun takeCameraPhoto(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun setCameraZoom(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun startCameraRecord(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun stopCameraRecord(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun cameraFrameListenerStart(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun cameraFrameListenerStop(params: Map<String, Any>?, callback: INativeView.ICallback)
    }

    /**
     * The camera's view, or null when the engine shows none.
     */
    fun onCreateCamera(context: Context, params: CameraParams?, viewParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler

    /**
     * params is null when the update carries none.
     */
    fun onUpdateCamera(context: Context, params: CameraParams?, viewParams: ShowNativeViewParams, view: View)

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)
}
