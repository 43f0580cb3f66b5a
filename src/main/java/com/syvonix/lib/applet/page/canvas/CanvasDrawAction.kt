/*
 * Locks the page canvas, hands it to the drawing callback, then unlocks that same canvas once the
 * callback returns.
 */
package com.syvonix.lib.applet.page.canvas

import android.graphics.Canvas

class CanvasDrawAction(private val lockCallback: CanvasLockCallback, private val onLockCanvas: (Canvas?) -> Unit) :
    Function0<Unit> {

    override operator fun invoke() {
        val canvas: Canvas? = lockCallback.task.page.lockCanvas()
        onLockCanvas(canvas)
        lockCallback.task.page.unlockCanvas(canvas)
    }

}
