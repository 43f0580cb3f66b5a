package com.syvonix.lib.applet.modules.ext

import android.content.Context

/**
 * Size helpers for values the SDK measures and the lengths an applet gives.
 */
object DimensionUtils {
    /** A measured size in bytes; a size that could not be measured counts as 0. */
    @JvmStatic
    fun sizeOf(bytes: Int?): Int = bytes ?: 0

    /** A length in the page's dp, in the screen's pixels. */
    @JvmStatic
    fun toPx(dp: Int, context: Context): Int = DensityUtils.dp2px(context, dp)

    /** A length in dp (whole or not), in the screen's pixels. */
    @JvmStatic
    fun dp2px(dp: Number, context: Context): Int = DensityUtils.dp2px(context, dp.toFloat())

    /** A length the page sent, with a missing one (NaN) as 0. */
    @JvmStatic
    fun normalize(dp: Double): Double = if (dp.isNaN()) 0.0 else dp
}
