package com.syvonix.mop.plugins.common.utils.file

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** File helpers of the plug-ins' recorders. */
object PluginUtils {

    /** True when the folder exists afterwards (made with its parents when absent). */
    @JvmStatic
    fun createDir(dir: String): Boolean {
        val file = File(dir)
        return file.isDirectory || file.mkdirs()
    }

    /** The current time in the formatter's pattern. */
    @JvmStatic
    fun formatDate(formatter: SimpleDateFormat): String = formatter.format(Date())
}
