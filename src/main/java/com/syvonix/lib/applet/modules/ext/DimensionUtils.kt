package com.syvonix.lib.applet.modules.ext

/**
 * Size helpers for values the SDK measures.
 */
object DimensionUtils {
    /** A measured size in bytes; a size that could not be measured counts as 0. */
    @JvmStatic
    fun sizeOf(bytes: Int?): Int = bytes ?: 0
}
