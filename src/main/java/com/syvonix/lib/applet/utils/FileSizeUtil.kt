package com.syvonix.lib.applet.utils

import java.io.File

object FileSizeUtil {

    /**
     * The bytes a file holds, or all the files under a folder; 0 for what does not exist.
     */
    @JvmStatic
    fun getSize(file: File): Long {
        if (!file.exists()) {
            return 0L
        }
        if (file.isFile) {
            return file.length()
        }
        return file.listFiles()?.sumOf { getSize(it) } ?: 0L
    }
}
