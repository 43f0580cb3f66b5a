package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.BitmapCanvas
import com.syvonix.lib.applet.canvas.image.PixelBuffer
import kotlin.math.roundToInt

class OffscreenCanvasContext2D(private val offscreenCanvas2D: BitmapCanvas) : WebCanvasContext2D(offscreenCanvas2D) {

    override fun createImageData(sx: Int, sy: Int, sw: Int, sh: Int): PixelBuffer {
        // The backing bitmap is first scaled to logicSize, so sx, sy, sw and sh are taken in that
        // space.
        val scaledBmp =
            Bitmap.createScaledBitmap(
                offscreenCanvas2D.bitmap,
                offscreenCanvas2D.logicSize.width.roundToInt(),
                offscreenCanvas2D.logicSize.height.roundToInt(),
                true
            )
        // Width and height are capped at the scaled size, but sx plus width and sy plus height
        // must still fit inside it, or createBitmap throws.
        val resultBmp = Bitmap.createBitmap(
            scaledBmp,
            sx, sy, Math.min(sw, scaledBmp.width),
            Math.min(sh, scaledBmp.height)
        )
        scaledBmp.recycle()
        return PixelBuffer(resultBmp)
    }

}
