package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.BitmapCanvas
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D

/**
 * The 2D context of a [Canvas2DView]: the page's drawing calls on the view's bitmap.
 */
class Canvas2DContext(private val canvas: BitmapCanvas) : WebCanvasContext2D(canvas) {

    /** The bitmap the calls are drawn on (a new one at each new size of the canvas). */
    fun getBitmap(): Bitmap = canvas.bitmap

    /** Done with the canvas: its bitmap is let go and nothing is drawn any more. */
    fun release() {
        setReady(false)
        canvas.bitmap.recycle()
    }
}
