package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.UUID

class PixelBuffer(override val bitmap: Bitmap) : ImageSource {

    private val hash = UUID.randomUUID().toString()

    /**
     * Copied once on first access; later changes to the bitmap are not reflected here.
     */
    val data: ByteBuffer by lazy {
        val byteBuffer = ByteBuffer.allocateDirect(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(byteBuffer)
        byteBuffer
    }

}
