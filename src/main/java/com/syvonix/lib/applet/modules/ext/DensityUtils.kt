/*
 * Converts page lengths in dp to screen pixels at the display's density. Every whole-pixel
 * conversion here ends in dp2px(Context, Float), which rounds by adding 0.5 and truncating. The
 * Float toPx and the unrounded helpers multiply by density without rounding.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View

/**
 * Conversions between the page's dp and the screen's pixels.
 */
object DensityUtils {
    /**
     * For example, at a density of 2.75, 10dp gives 27.5 + 0.5 = 28.0, so 28 pixels; at 2.0,
     * 10.25dp gives 20.5 + 0.5, so 21.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dp2px(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())

    @JvmStatic
    fun dpToPx(view: View, dp: Float): Int = dp2px(view.context, dp)

    @JvmStatic
    fun dpToPx(view: View, dp: Int): Int = dp2px(view.context, dp.toFloat())
}

fun View.dp2px(dp: Int): Int = DensityUtils.dp2px(context, dp)

/**
 * Divides by scaledDensity rather than density, so the result follows the user's font-size setting
 * as well as the screen.
 */
fun View.px2sp(px: Int): Float = px / resources.displayMetrics.scaledDensity

fun Context.dpToPx(dp: Float): Int = DensityUtils.dp2px(this, dp)

fun Int.dpToPx(context: Context): Int = DensityUtils.dp2px(context, this)

fun Float.dpToPxInt(context: Context): Int = DensityUtils.dp2px(context, this)

/**
 * A missing value counts as 0dp, and the result keeps its fraction.
 */
fun Float?.toPx(context: Context): Float = (this ?: 0f) * context.resources.displayMetrics.density

/**
 * The member Number.toFloat() is what runs inside, so only null is replaced, by 0.
 */
fun Number?.toFloat(): Float = this?.toFloat() ?: 0f

fun Number?.toNumber(): Number = this ?: 0

/** dp (as a page sends it) to whole pixels. */
fun Double.toPx(context: Context): Int = DensityUtils.dp2px(context, toFloat())

/** dp to pixels, not rounded. */
fun Int.dpToPxFloat(context: Context): Float = this * context.resources.displayMetrics.density
