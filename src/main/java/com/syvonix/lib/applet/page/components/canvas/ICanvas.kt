package com.syvonix.lib.applet.page.components.canvas

/**
 * A canvas the applet's script can ask for by id (NativeGlobal.Canvas): a page's 2D canvas view or a
 * game's canvas.
 */
interface ICanvas {
    fun getCanvasId(): String
}
