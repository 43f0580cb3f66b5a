/*
 * Backs a BitmapCanvas with an in-memory ARGB_8888 bitmap at the physical pixel size, drawn
 * through a Canvas scaled by densityX and densityY. The secondary constructor copies a
 * CanvasHost's context and sizes under an id suffixed with -offscreen.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.BitmapCanvas
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.canvas.context.OffscreenCanvasContext2D
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.utils.Size2
import com.syvonix.lib.applet.utils.SizeF

class OffscreenCanvas(
    override val androidContext: Context,
    override val canvasId: String,
    override val physicalSize: Size2,
    override val logicSize: SizeF = SizeF(
        physicalSize.width.pxToDp(androidContext),
        physicalSize.height.pxToDp(androidContext)
    )
) : BitmapCanvas {

    companion object {}

    constructor(canvas: CanvasHost) : this(
        canvas.androidContext,
        "${canvas.canvasId}-offscreen",
        canvas.physicalSize,
        canvas.logicSize
    )

    override val bitmap: Bitmap = Bitmap.createBitmap(
        physicalSize.width,
        physicalSize.height,
        Bitmap.Config.ARGB_8888
    )

    override val androidCanvas: Canvas = Canvas(bitmap)

    override val canvasContext: CanvasContext = OffscreenCanvasContext2D(this)

    private val ready = true

    override fun isAttached(): Boolean {
        return ready
    }

    init {
        // Runs only after bitmap and androidCanvas exist, because initializers execute in
        // declaration order.
        androidCanvas.scale(densityX, densityY)
    }

    override fun resize(width: Float, height: Float) {
    }

    /**
     * Recycles the bitmap, after which neither it nor androidCanvas may be drawn to.
     */
    fun release2() {
        bitmap.recycle()
    }

    override fun release() {
    }

    override val screenType: Int
        get() = 1

}
