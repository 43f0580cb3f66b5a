package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/** The turn in degrees that the picture file's EXIF orientation asks for (0 when none or unreadable). */
fun File.getExifRotation(): Int = try {
    when (ExifInterface(absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
} catch (e: IOException) {
    0
}

/**
 * Writes the picture at src turned by rotation degrees to dest, as PNG when dest ends in ".png",
 * else JPEG. Nothing is done for a rotation of 0; false when the picture can't be read or written.
 */
fun fixImageOrientation(src: String, dest: String, rotation: Int): Boolean {
    if (rotation % 360 == 0) {
        return true
    }
    val bitmap = BitmapFactory.decodeFile(src) ?: return false
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    val format = if (dest.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    return writeBitmap(turned, dest, format, 100)
}

/**
 * Writes the picture at src to dest in format within maxBytes: at lower JPEG qualities first, then
 * scaled down by a fifth at a time. A file already within maxBytes is copied as it is. False when
 * the picture can't be read or written.
 */
fun compressImageToTargetSize(src: String, dest: String, format: Bitmap.CompressFormat, maxBytes: Long): Boolean {
    val source = File(src)
    if (source.length() <= maxBytes) {
        return try {
            if (src != dest) source.copyTo(File(dest), true)
            source.isFile
        } catch (e: IOException) {
            false
        }
    }
    var bitmap = BitmapFactory.decodeFile(src) ?: return false
    while (true) {
        var quality = 100
        var data = encode(bitmap, format, quality)
        while (data.size > maxBytes && format == Bitmap.CompressFormat.JPEG && quality > 10) {
            quality -= 10
            data = encode(bitmap, format, quality)
        }
        if (data.size <= maxBytes || bitmap.width <= 1 || bitmap.height <= 1) {
            return try {
                File(dest).writeBytes(data)
                true
            } catch (e: IOException) {
                false
            }
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 4 / 5, bitmap.height * 4 / 5, true)
    }
}

internal fun writeBitmap(bitmap: Bitmap, dest: String, format: Bitmap.CompressFormat, quality: Int): Boolean = try {
    File(dest).outputStream().use { bitmap.compress(format, quality, it) }
} catch (e: IOException) {
    false
}

private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray {
    val out = ByteArrayOutputStream()
    bitmap.compress(format, quality, out)
    return out.toByteArray()
}
