package com.syvonix.lib.applet.utils

/**
 * A width and height in pixels; two sizes are equal when both match.
 */
open class Size2(open val width: Int, open val height: Int) {

    override fun equals(other: Any?): Boolean = other is Size2 && other.width == width && other.height == height

    override fun hashCode(): Int = width * 31 + height
}
