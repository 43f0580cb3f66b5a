package com.syvonix.lib.applet.utils

import android.util.Base64
import java.io.File
import java.io.IOException

/** Data URLs ("data:image/png;base64,...") that an applet hands instead of a file. */
object EncodedUrlUtils {

    @JvmStatic
    fun isEncodedUrl(url: String?): Boolean =
        url != null && url.startsWith("data:") && url.substringBefore(',').endsWith(";base64")

    /** The bytes the URL carries; null when its data is no Base64. */
    @JvmStatic
    fun decode(url: String): ByteArray? = try {
        Base64.decode(url.substringAfter(','), Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Writes the bytes to path; null when there are none or they can't be written. */
    @JvmStatic
    fun saveToFile(bytes: ByteArray?, path: String): File? {
        bytes ?: return null
        return try {
            File(path).apply {
                parentFile?.mkdirs()
                writeBytes(bytes)
            }
        } catch (e: IOException) {
            null
        }
    }
}
