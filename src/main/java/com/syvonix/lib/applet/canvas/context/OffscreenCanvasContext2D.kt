/*
 * Produces pixel data for an offscreen canvas by rescaling its backing bitmap to the rounded logic
 * size and cutting out the requested rectangle, which is returned wrapped in a PixelBuffer.
 */
package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.BitmapCanvas
import com.syvonix.lib.applet.canvas.image.PixelBuffer
import kotlin.math.roundToInt

class OffscreenCanvasContext2D(private val offscreenCanvas2D: BitmapCanvas) : WebCanvasContext2D(offscreenCanvas2D) {

    override fun createImageData(sx: Int, sy: Int, sw: Int, sh: Int): PixelBuffer {
        // The bitmap is rescaled first, so sx, sy, sw and sh are read in logical units rather than
        // bitmap pixels.
        val scaledBmp =
            Bitmap.createScaledBitmap(
                offscreenCanvas2D.bitmap,
                offscreenCanvas2D.logicSize.width.roundToInt(),
                offscreenCanvas2D.logicSize.height.roundToInt(),
                true
            )
        // The requested area is clipped to the scaled size, since createBitmap throws for any
        // part that lies outside it.
        val x = sx.coerceIn(0, scaledBmp.width - 1)
        val y = sy.coerceIn(0, scaledBmp.height - 1)
        // With a scaled width of 100, sx = 90 and sw = 50 give x = 90 and a width of 10; a
        // rectangle wholly outside still yields one pixel at the clamped edge.
        val resultBmp = Bitmap.createBitmap(
            scaledBmp,
            x, y, (Math.min(sx + sw, scaledBmp.width) - x).coerceAtLeast(1),
            (Math.min(sy + sh, scaledBmp.height) - y).coerceAtLeast(1)
        )
        scaledBmp.recycle()
        // The buffer's size is the clipped width and height, which can differ from sw and sh.
        return PixelBuffer(resultBmp)
    }

}
