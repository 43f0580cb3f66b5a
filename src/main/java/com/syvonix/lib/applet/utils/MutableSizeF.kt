package com.syvonix.lib.applet.utils

/**
 * A logical size whose width and height can change.
 */
class MutableSizeF(override var width: Float, override var height: Float) : SizeF(width, height) {

    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
