package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A native view that the page places by id (camera, live pusher, live player): made, updated, sent
 * tasks and destroyed as the page asks; its events go back through the [EventChannel].
 */
interface INativeView {

    /**
     * Carries a native view's events back to the page.
     */
    interface EventChannel {
        fun send(event: String, params: Map<String, Any>)
    }

    /**
     * Answers one task sent to a native view.
     */
    interface ICallback {
        fun onSuccess(data: Map<String, Any>)

        fun onFail(data: Map<String, Any>)
    }

    fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: ICallback
    )

    fun onDestroyView(context: Context, nativeViewId: String, view: View)
}
