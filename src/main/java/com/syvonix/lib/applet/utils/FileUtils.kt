package com.syvonix.lib.applet.utils

import java.io.File

object FileUtils {

    /**
     * Copies the file at [path] to [name] in [dir] and gives the copy; null when there is no such
     * file or it can't be copied.
     */
    @JvmStatic
    fun resolve(path: String, dir: String?, name: String): File? {
        val source = File(path)
        if (!source.isFile) {
            return null
        }
        return try {
            source.copyTo(File(dir, name), overwrite = true)
        } catch (e: Exception) {
            null
        }
    }
}
