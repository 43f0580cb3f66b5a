/*
 * Starts a new subpath by moving the context's pen to the given point.
 */
package com.syvonix.lib.applet.canvas.context

internal object PointDrawAction : (CanvasContext, WebCanvasContext2D.CanvasPoint) -> Unit {

    override fun invoke(context2D: CanvasContext, point: WebCanvasContext2D.CanvasPoint) {
        context2D.moveTo(point.x, point.y)
    }

}
