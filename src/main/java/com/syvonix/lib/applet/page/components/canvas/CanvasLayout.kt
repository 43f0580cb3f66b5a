/*
 * A frame container that reads canvas requests as JSON and adds, moves or removes canvas child
 * views, then reports success through pageCore callbacks. initWith must run before any request,
 * because pageCore is lateinit. insertCanvas records whether the new canvas kind is in use, and
 * removeCanvas and updateCanvas use that flag to look the view up either through FinCanvasManager
 * or by tag among this layout's children. Null JSON, unparsable JSON or a missing canvas id makes
 * a request return silently with no callback.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.modules.ext.getActivity
import com.syvonix.lib.applet.modules.ext.notNull
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.widget.AppletWidgetView
import com.google.gson.Gson

class CanvasLayout(context: Context) : AppletWidgetView(context) {
    companion object {
        private const val TAG = "CanvasLayout"
    }

    /**
     * Set only by initWith; any request before that throws UninitializedPropertyAccessException
     * when the callback is invoked.
     */
    private lateinit var pageCore: PageCore

    private val gson = Gson()

    /**
     * Created on first use, and only removeCanvas and updateCanvas reach it when the flag is true;
     * the cast throws if getActivity does not yield an Activity.
     */
    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager.getInstance(context.getActivity() as Activity)
    }

    /**
     * Shared across all canvases on this layout and overwritten by each insertCanvas, so the last
     * insert decides how earlier canvases are found later.
     */
    private var isNewCanvasSupportedByFramework = false

    fun initWith(pageCore: PageCore) {
        this.pageCore = pageCore
    }

    fun insertCanvas(
            paramsJson: String?,
            callbackId: String?
    ) {
        FLog.d(TAG, "insertCanvas params=$paramsJson")
        if (paramsJson == null) {
            return
        }
        val params: CanvasParams
        try {
            params = gson.fromJson(paramsJson, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        // Only null is rejected here, while removeCanvas and updateCanvas also reject an empty id.
        if (params.getCanvasId() == null) {
            return
        }
        isNewCanvasSupportedByFramework = params.isNewCanvasSupported()
        val position = params.getPosition()
        val view: View
        if (isNewCanvasSupportedByFramework) {
            view = OnscreenCanvas2D(context, params.getCanvasId()!!)
        } else {
            // CanvasManager tags the Canvas2DView with the canvas id, which is what lets
            // findViewWithTag locate it later.
            view = CanvasManager.obtain(context.getActivity() as FinAppHomeActivity).createCanvas(params.getCanvasId()!!, params.getType())
        }
        // Each position value is converted with toPx before being used for size and margins, so
        // the width, height, left and top values are placed at their converted pixel sizes.
        val layoutParams = FrameLayout.LayoutParams(
                position.getWidth()?.let { it.toPx(context) }.notNull(),
                position.getHeight()?.let { it.toPx(context) }.notNull(),
        )
        layoutParams.leftMargin = position.getLeft()?.let { it.toPx(context) }.notNull()
        layoutParams.topMargin = position.getTop()?.let { it.toPx(context) }.notNull()
        addView(view, layoutParams)
        // Reached only after the view has been added; every earlier return leaves the callback
        // uninvoked.
        pageCore.invokeCallback(callbackId, apiOkString("insertCanvas"))
    }

    fun removeCanvas(
            paramsJson: String?,
            callbackId: String?
    ) {
        if (paramsJson == null) {
            return
        }
        val params: CanvasParams
        try {
            params = gson.fromJson(paramsJson, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        if (params.getCanvasId().isNullOrEmpty()) {
            return
        }

        val view: View?
        if (isNewCanvasSupportedByFramework) {
            view = finCanvasManager.findCanvas(params.getCanvasId()) as? View
        } else {
            // Searches this layout's view tree for a view tagged with the canvas id.
            view = findViewWithTag(params.getCanvasId())
            // The manager entry is destroyed even when no view with that tag was found.
            CanvasManager.obtain(context.getActivity() as FinAppHomeActivity).destroyCanvas(params.getCanvasId())
        }
        // When no view matches, nothing is removed and no callback is sent.
        if (view != null) {
            removeView(view)
            pageCore.invokeCallback(callbackId, apiOkString("removeCanvas"))
        }
    }

    fun updateCanvas(
            paramsJson: String?,
            callbackId: String?
    ) {
        FLog.d(TAG, "updateCanvas params=$paramsJson")
        if (paramsJson == null) {
            return
        }
        val params: CanvasParams
        try {
            params = gson.fromJson(paramsJson, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        if (params.getCanvasId().isNullOrEmpty()) {
            return
        }

        val view: View?
        if (isNewCanvasSupportedByFramework) {
            view = finCanvasManager.findCanvas(params.getCanvasId()) as? View
        } else {
            view = findViewWithTag(params.getCanvasId())
        }
        if (view != null) {
            val position = params.getPosition()
            // Throws ClassCastException if the found view carries layout params of another type;
            // views added by insertCanvas use FrameLayout.LayoutParams.
            val layoutParams = view.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = position.getWidth()?.let { it.toPx(context) }.notNull()
            layoutParams.height = position.getHeight()?.let { it.toPx(context) }.notNull()
            layoutParams.leftMargin = position.getLeft()?.let { it.toPx(context) }.notNull()
            layoutParams.topMargin = position.getTop()?.let { it.toPx(context) }.notNull()
            // The params object is changed in place, so requestLayout is needed for the new size
            // and margins to take effect.
            view.requestLayout()
            pageCore.invokeCallback(callbackId, apiOkString("updateCanvas"))
        }
    }


}
