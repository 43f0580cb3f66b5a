package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.view.ViewGroup

/**
 * A canvas's style as the script sets it: CSS lengths such as "300px" or "300" (logical pixels,
 * dp on the device). An empty, "auto" or unreadable length fills the parent.
 */
interface CanvasStyle {

    val width: String

    val height: String

    fun widthInPx(context: Context): Int = lengthInPx(width, context)

    fun heightInPx(context: Context): Int = lengthInPx(height, context)

    companion object {
        private fun lengthInPx(length: String, context: Context): Int {
            val dp = length.trim().removeSuffix("px").trim().toFloatOrNull()
                ?: return ViewGroup.LayoutParams.MATCH_PARENT
            return Math.round(dp * context.resources.displayMetrics.density)
        }
    }
}
