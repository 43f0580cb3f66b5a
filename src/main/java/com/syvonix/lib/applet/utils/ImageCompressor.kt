package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syvonix.lib.applet.modules.ext.writeBitmap

/** Writes a picture file at a given size and quality. */
object ImageCompressor {

    /**
     * The picture at src scaled to width x height and written to dest in format at quality
     * (0-100); false when it can't be read or written.
     */
    @JvmStatic
    fun compress(src: String, dest: String, width: Int, height: Int, format: Bitmap.CompressFormat, quality: Int): Boolean {
        if (width <= 0 || height <= 0) {
            return false
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        val bitmap = BitmapFactory.decodeFile(src, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return false
        val scaled = if (bitmap.width == width && bitmap.height == height) bitmap
        else Bitmap.createScaledBitmap(bitmap, width, height, true)
        return writeBitmap(scaled, dest, format, quality.coerceIn(0, 100))
    }
}
