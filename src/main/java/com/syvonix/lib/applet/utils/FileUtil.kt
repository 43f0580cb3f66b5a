package com.syvonix.lib.applet.utils

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object FileUtil {

    /**
     * The MD5 of the file's bytes in lower-case hex; "" when it can't be read.
     */
    @JvmStatic
    fun getFileMd5(file: File?): String {
        if (file == null || !file.isFile) {
            return ""
        }
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            byteArrayToHexStr(digest.digest())
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Two lower-case hex digits for each byte.
     */
    @JvmStatic
    fun byteArrayToHexStr(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Whether the file starts with a GIF signature ("GIF8").
     */
    @JvmStatic
    fun isGif(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        return try {
            val head = ByteArray(4)
            FileInputStream(path).use { it.read(head) } == 4 && String(head, Charsets.US_ASCII) == "GIF8"
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun getByte(file: File): ByteArray? = if (file.isFile) file.readBytes() else null
}
