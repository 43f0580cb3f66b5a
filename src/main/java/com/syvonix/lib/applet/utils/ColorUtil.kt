package com.syvonix.lib.applet.utils

import android.graphics.Color

object ColorUtil {

    /**
     * Parses an applet (CSS) colour: "#rgb", "#rrggbb", "#rrggbbaa" (alpha last), "rgb(r, g, b)",
     * "rgba(r, g, b, a)" with a from 0 to 1, or a colour name; anything else is transparent.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val text = color?.trim()?.lowercase() ?: return Color.TRANSPARENT
        return try {
            when {
                text.startsWith("#") && text.length == 4 ->
                    Color.parseColor("#" + text.substring(1).map { "$it$it" }.joinToString(""))
                text.startsWith("#") && text.length == 9 ->
                    Color.parseColor("#" + text.substring(7) + text.substring(1, 7))
                text.startsWith("rgb") -> {
                    val parts = text.substringAfter('(').substringBefore(')').split(',').map { it.trim() }
                    val alpha = if (parts.size > 3) (parts[3].toFloat() * 255).toInt() else 255
                    Color.argb(alpha, parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                }
                else -> Color.parseColor(text)
            }
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    /**
     * Whether the colour is light enough that dark text reads on it.
     */
    @JvmStatic
    fun isLightColor(color: Int): Boolean =
        0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) >= 128
}
