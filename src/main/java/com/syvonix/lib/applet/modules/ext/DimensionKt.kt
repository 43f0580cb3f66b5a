package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

/**
 * Logical (dp) to physical pixels at the screen's density.
 */
fun Float.toPx(): Float = this * Resources.getSystem().displayMetrics.density

fun Int.pxToDp(context: Context): Float = this / context.resources.displayMetrics.density

fun Float.pxToDp(context: Context): Float = this / context.resources.displayMetrics.density

fun Float.dp2px(context: Context): Int = DensityUtils.dp2px(context, this)

fun Int.dp2px(context: Context): Int = DensityUtils.dp2px(context, this)

/** A length that may be missing, as 0 when it is. */
fun Int?.notNull(): Int = this ?: 0

fun orDefault(value: Double?, defaultValue: Double): Double = value ?: defaultValue

/**
 * The activity this context is or wraps, or null.
 */
fun Context.getActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

fun Float.dp2pxFloat(context: Context): Float = this * context.resources.displayMetrics.density
