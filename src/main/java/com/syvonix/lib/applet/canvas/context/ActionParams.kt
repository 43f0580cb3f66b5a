package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.image.ImageSource
import com.syvonix.lib.applet.canvas.image.PixelBuffer

/**
 * putImageData's arguments: the pixels, where they go and the dirty part of them that is written.
 */
class PutImageParams(
    val pixelBuffer: PixelBuffer,
    val x: Float,
    val y: Float,
    val dirtyX: Int,
    val dirtyY: Int,
    val dirtyWidth: Int,
    val dirtyHeight: Int
)

/**
 * drawImage's arguments: the source rectangle of the image and the destination rectangle.
 */
class DrawImageParams(
    val image: ImageSource?,
    val sx: Int,
    val sy: Int,
    val sWidth: Int,
    val sHeight: Int,
    val dx: Int,
    val dy: Int,
    val dWidth: Int,
    val dHeight: Int
)

/**
 * fillText's and strokeText's arguments.
 */
class TextParams(val text: String, val x: Float, val y: Float)

/**
 * The paint state that is set in one call: font shorthand, global alpha, text align and shadow blur.
 */
class TransformState(
    val font: String,
    val globalAlpha: Float,
    val textAlign: String,
    val shadowBlur: Float
)
