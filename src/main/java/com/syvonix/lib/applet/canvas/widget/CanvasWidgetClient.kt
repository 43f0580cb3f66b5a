/*
 * Hosts a page canvas on an embedded widget's surface, reading its id and position from the JSON
 * in the "data" parameter. Creating the surface registers the host with the canvas manager and
 * posts an insertCanvas:ok callback to the page on the main thread, and destroying it unregisters
 * the host. androidCanvas locks the surface canvas on first use and release posts it. Layout
 * changes update the mutable physical size, and they update the logic size only until resize sets
 * it explicitly.
 */
package com.syvonix.lib.applet.canvas.widget

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.getActivity
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size2
import com.syvonix.lib.applet.utils.SizeF
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

class CanvasWidgetClient(
    private val pageCore: PageCore,
    private val params: Map<String, String>,
    widget: IEmbeddedWidget
) : IEmbeddedWidgetClient, CanvasHost {

    private var surface: Surface? = null
    private var canvas: Canvas? = null
    /**
     * Cleared only by resize; after that, resizeCanvas leaves the logic size alone.
     */
    private var ready = true

    override val androidCanvas: Canvas
        get() {
            surface ?: throw IllegalArgumentException("call androidCanvas before onSurfaceCreated or after onSurfaceDestroyed")
            if (canvas == null) {
                // One locked canvas is reused until release clears the field; it is wiped to
                // transparent and scaled by the densities so drawing happens in logical units.
                canvas = surface!!.lockCanvas(null)
                canvas?.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                canvas?.scale(densityX, densityY)
            }
            return canvas!!
        }

    override val androidContext: Context
        get() {
            return pageCore.context
        }

    override val screenType: Int
        get() {
            return 0
        }

    private val paramsJson by lazy {
        JSONObject(params["data"] ?: "")
    }

    private val finCanvasManager by lazy {
        FinCanvasManager.getInstance(androidContext.getActivity() as Activity)
    }

    /**
     * Missing position, width or height keys give zero; the object is mutable so resizeCanvas and
     * resize can change it in place.
     */
    override val logicSize: SizeF by lazy {
        val position = paramsJson.optJSONObject("position") ?: JSONObject()
        val width = position.optDouble("width", 0.0).toFloat()
        val height = position.optDouble("height", 0.0).toFloat()
        MutableSizeF(width, height)
    }

    override val physicalSize: Size2 by lazy {
        // Derived once from the initial logic size; later changes arrive only through
        // resizeCanvas.
        MutableSize(logicSize.width.dp2px(androidContext), logicSize.height.dp2px(androidContext))
    }

    override val canvasId by lazy {
        paramsJson.optString("canvasId")
    }

    override val canvasContext: WebCanvasContext2D by lazy {
        WebCanvasContext2D(this)
    }

    override fun onRequestRedraw() {}

    override fun onDeactive() {}

    override fun onVisibilityChanged(visible: Boolean) {

    }

    override fun onActive() {}

    override fun onDestroy() {}

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        // Registration happens before the page is told the canvas exists.
        finCanvasManager.register(this)
        // Tell the page that the canvas has been inserted
        MainThreadHandler.get().post {
            pageCore.invokeCallback(
                EmbeddedManager.eventNameOf(canvasId),
                JSONObject().put("errMsg", "insertCanvas:ok").toString()
            )
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        finCanvasManager.unregister(this)
        this.surface = null
    }

    override fun isAttached(): Boolean {
        // True only while a surface is held and still reports itself valid.
        return surface?.isValid == true
    }

    override fun release() {
        // Only a canvas locked by androidCanvas is posted, and clearing the field makes the next
        // access lock a fresh one.
        canvas?.run {
            surface?.unlockCanvasAndPost(this)
            canvas = null
        }
    }

    fun isReady(): Boolean {
        return ready
    }

    override fun onRectChanged(rect: Rect?) {
        if (rect == null) {
            return
        }
        val physicalWidth = rect.width().dp2px(androidContext)
        val physicalHeight = rect.height().dp2px(androidContext)
        // Only a real size change resizes the canvas and notifies the context, and the context
        // hears of it after the sizes are updated.
        if (physicalWidth != physicalSize.width || physicalHeight != physicalSize.height) {
            resizeCanvas(physicalWidth, physicalHeight)
            canvasContext.onSizeChanged()
        }
    }

    fun resizeCanvas(width: Int, height: Int) {
        // The densities are read before physicalSize changes, so the logic size uses the values in
        // effect before this call, e.g. a width of 300 with densityX 3 gives 100.
        val densityX = this.densityX
        val densityY = this.densityY
        (physicalSize as MutableSize).set(width, height)
        if (isReady()) {
            (logicSize as MutableSizeF).set(width / densityX, height / densityY)
        }
    }

    // An explicit logic size stops resizeCanvas from deriving it from the physical size
    override fun resize(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
        // From here on, resizeCanvas updates only the physical size.
        ready = false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Touch events are never consumed by this client.
        return false
    }

}
