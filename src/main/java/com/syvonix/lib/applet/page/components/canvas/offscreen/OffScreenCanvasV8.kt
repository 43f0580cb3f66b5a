package com.syvonix.lib.applet.page.components.canvas.offscreen

import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.components.canvas.ICanvas

/**
 * A further canvas a game makes besides its screen: an offscreen canvas of the web's default size
 * (300 x 150), which takes the game's drawing calls under its id.
 */
class OffScreenCanvasV8(private val canvasId: String, activity: FinAppHomeActivity) : ICanvas {

    val canvas: OffscreenCanvas = FinCanvasManager.getInstance(activity).createOffscreenCanvas(canvasId, 300, 150)

    override fun getCanvasId(): String = canvasId
}
