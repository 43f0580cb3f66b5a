package com.syvonix.lib.applet.page.components.canvas._2d

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.syvonix.lib.applet.canvas.BitmapCanvas
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.modules.ext.getActivity
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF

/**
 * A page canvas of the framework's older canvas: a view showing the bitmap its 2D context draws on,
 * as large as the view. While attached it takes the page's drawing calls for its id (the view's tag)
 * through FinCanvasManager.
 */
open class Canvas2DView(context: Context) : View(context), ICanvas {

    private val host = BitmapHost()

    private val canvasContext = Canvas2DContext(host)

    fun getCanvasContext(): Canvas2DContext = canvasContext

    override fun getCanvasId(): String = tag as? String ?: ""

    private val canvasManager: FinCanvasManager
        get() = FinCanvasManager.getInstance(context.getActivity() as Activity)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        canvasManager.register(host)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        canvasManager.unregister(host)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            host.setSize(w, h)
            canvasContext.onSizeChanged()
            canvasContext.flush()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!host.bitmap.isRecycled) {
            canvas.drawBitmap(host.bitmap, 0f, 0f, null)
        }
    }

    private inner class BitmapHost : BitmapCanvas {
        override val canvasId: String
            get() = getCanvasId()
        override val physicalSize = MutableSize(1, 1)
        override val logicSize = MutableSizeF(1f.pxToDp(context), 1f.pxToDp(context))
        override var bitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        override var androidCanvas: Canvas = Canvas(bitmap)
        override val androidContext: Context
            get() = context
        override val screenType: Int = 0
        override val canvasContext
            get() = this@Canvas2DView.canvasContext

        /** A new, empty bitmap of the view's size, drawn on in the page's units. */
        fun setSize(width: Int, height: Int) {
            physicalSize.set(width, height)
            logicSize.set(width.pxToDp(context), height.pxToDp(context))
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            androidCanvas = Canvas(bitmap).apply { scale(densityX, densityY) }
        }

        // The drawn calls show at the next frame.
        override fun release() {
            postInvalidate()
        }

        override fun resize(width: Float, height: Float) {
            logicSize.set(width, height)
        }

        override fun isAttached(): Boolean = isAttachedToWindow && !bitmap.isRecycled
    }
}
