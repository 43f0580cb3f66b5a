/*
 * Wraps a Bitmap as an ImageSource whose size comes from ImageSource.BitmapSizes, and exposes its
 * pixels as a direct ByteBuffer.
 */
package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.UUID

class PixelBuffer(private val source: Bitmap) : ImageSource {

    override fun getBitmap(): Bitmap = source
    override fun getWidth(): Int = ImageSource.BitmapSizes.getBitmapWidth(this)
    override fun getHeight(): Int = ImageSource.BitmapSizes.getBitmapHeight(this)

    private val hash = UUID.randomUUID().toString()

    /**
     * Copied once on first read, so later edits to the bitmap are not reflected here.
     */
    val data: ByteBuffer by lazy {
        val byteBuffer = ByteBuffer.allocateDirect(source.byteCount)
        source.copyPixelsToBuffer(byteBuffer)
        byteBuffer
    }

}
