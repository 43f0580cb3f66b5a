package com.syvonix.lib.applet.embedded

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.Surface
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * A same-layer element that the SDK draws itself: each redraw locks the widget's surface, hands the
 * canvas to [draw] and posts it; touches, which the widget reports in the page's units (dp), reach
 * [handleTouchEvent] in pixels.
 */
abstract class BaseEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedClient(pageCore, params, widget) {

    private var surface: Surface? = null

    protected val activity: FragmentActivity
        get() = pageCore.getActivity()

    abstract fun draw(canvas: Canvas, surface: Surface?)

    abstract fun handleTouchEvent(event: MotionEvent): Boolean

    /** The id of the text editor drawn in this element, if it holds one. */
    open fun getEditorId(): String? = null

    /** The surface's canvas, or null while there is no valid surface. */
    fun lockCanvas(): Canvas? {
        val surface = surface?.takeIf { it.isValid } ?: return null
        return try {
            surface.lockCanvas(null)
        } catch (e: Exception) {
            null
        }
    }

    fun unlockCanvas(canvas: Canvas?) {
        canvas ?: return
        surface?.takeIf { it.isValid }?.unlockCanvasAndPost(canvas)
    }

    /** Draws the element on its surface now. */
    fun invalidate() {
        val canvas = lockCanvas() ?: return
        try {
            draw(canvas, surface)
        } finally {
            unlockCanvas(canvas)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        this.surface = null
    }

    override fun onRequestRedraw() {
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return handleTouchEvent(event?.convertEvent() ?: return false)
    }

    /** A copy of the event in pixels. */
    protected fun MotionEvent.convertEvent(): MotionEvent? {
        val density = activity.resources.displayMetrics.density
        return MotionEvent.obtain(this).apply { transform(Matrix().apply { setScale(density, density) }) }
    }
}
