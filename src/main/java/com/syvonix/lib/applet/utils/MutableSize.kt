package com.syvonix.lib.applet.utils

/**
 * A size whose width and height can change.
 */
class MutableSize(override var width: Int, override var height: Int) : Size2(width, height) {

    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}
