package com.syvonix.lib.applet.canvas2

import android.graphics.Bitmap
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.style.CanvasStyle
import com.syvonix.lib.applet.page.components.canvas.ICanvas

/**
 * A game's canvas as its V8 runtime sees it: the `canvas` global, its id and style, and the bitmap
 * it draws on.
 */
interface V8Canvas : ICanvas {

    fun setCanvasId(value: String)

    fun getStyle(): CanvasStyle

    fun getBitmap(): Bitmap

    /** Physical pixels per logical (dp) pixel across. */
    fun getPixelRatioX(): Float

    fun getPixelRatioY(): Float

    fun getV8(): V8

    /** Puts this canvas on the runtime's globals; the runtime is the one [getV8] gives from then. */
    fun bindV8(v8: V8)
}
