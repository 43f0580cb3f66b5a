package com.syvonix.lib.applet.utils

/**
 * A width and height in logical (dp) units.
 */
open class SizeF(open val width: Float, open val height: Float)
