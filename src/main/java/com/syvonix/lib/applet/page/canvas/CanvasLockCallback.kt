/*
 * Schedules a canvas draw for an editor: it passes null at once while the page surface is missing,
 * and otherwise runs the draw now or posts it to the editor's handler.
 */
package com.syvonix.lib.applet.page.canvas

import android.graphics.Canvas
import com.syvonix.lib.applet.page.view.EditorView

class CanvasLockCallback(private val editor: EditorView, internal val task: InitTask) : EditorView.LockCallback {

    override fun onCanvasLocked(onLockCanvas: (Canvas?) -> Unit) {
        if (task.page.surfaceCreatedTime == -1L) {
            onLockCanvas(null)
            return
        }
        val action = CanvasDrawAction(this, onLockCanvas)
        // Draw no earlier than 500 ms after the surface was created
        val delay = 500 - (System.currentTimeMillis() - task.page.surfaceCreatedTime)
        // Example: a surface created 200 ms ago gives a delay of 300, so the draw is posted.
        if (delay > 0) {
            editor.handler.postDelayed(action, delay)
        } else {
            action()
        }
    }

}
