package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.EditText

/**
 * The native text field that stands over a page's input or textarea element.
 */
@SuppressLint("ViewConstructor", "AppCompatCustomView")
class EditorView(context: Context, val type: EditorType, val inputId: Long) : EditText(context) {

    enum class EditorType { INPUT, TEXTAREA }

    /**
     * Asked for a canvas to draw the editor on when it is embedded in a same-layer surface.
     */
    interface LockCallback {
        fun onCanvasLocked(onLockCanvas: (Canvas?) -> Unit)
    }

    var holdKeyboard = false

    var customKeyboard = false

    var lockCallback: LockCallback? = null

    fun isActive(): Boolean = isAttachedToWindow && hasFocus()

    fun isHoldKeyboard(): Boolean = holdKeyboard

    fun isCustomKeyboard(): Boolean = customKeyboard

    /**
     * A touch handed on from an embedded surface.
     */
    fun onMotionEvent(event: MotionEvent): Boolean = dispatchTouchEvent(event)

    /**
     * With no canvas given, an embedded editor draws itself on the canvas its lock callback hands it.
     */
    override fun draw(canvas: Canvas?) {
        if (canvas != null) {
            super.draw(canvas)
            return
        }
        lockCallback?.onCanvasLocked { locked -> locked?.let { super.draw(it) } }
    }
}
