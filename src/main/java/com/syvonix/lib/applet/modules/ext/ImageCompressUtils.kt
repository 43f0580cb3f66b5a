package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * Shrinks pictures to a size limit and takes pictures of views.
 */
object ImageCompressUtils {

    /**
     * The picture as it comes back from JPEG at the best quality whose data fits in maxBytes; when
     * even the lowest quality does not fit, the picture is scaled down until it does.
     */
    @JvmStatic
    fun compressBitmap(bitmap: Bitmap, maxBytes: Int): Bitmap {
        var current = bitmap
        while (true) {
            var quality = 100
            var data = encode(current, quality)
            while (data.size > maxBytes && quality > 10) {
                quality -= 10
                data = encode(current, quality)
            }
            if (data.size <= maxBytes) {
                return if (quality == 100 && current === bitmap) bitmap
                else BitmapFactory.decodeByteArray(data, 0, data.size) ?: current
            }
            if (current.width <= 1 || current.height <= 1) return current
            current = Bitmap.createScaledBitmap(current, current.width * 4 / 5, current.height * 4 / 5, true)
        }
    }

    private fun encode(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /**
     * The view as drawn now, or null when it has no size yet; compress halves its width and height.
     */
    @JvmStatic
    fun captureView(view: View?, compress: Boolean): Bitmap? {
        if (view == null || view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return if (compress) Bitmap.createScaledBitmap(bitmap, maxOf(1, view.width / 2), maxOf(1, view.height / 2), true) else bitmap
    }
}
