/*
 * Compares each move, up or cancel event with the y recorded at the last down, so one drag can
 * call hideKeyboard many times. Every event is still passed on to FrameLayout's handler.
 */
package com.syvonix.lib.applet.page.keyboardaccessory

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.KeyboardUtils
import kotlin.math.abs

/** Hides the soft keyboard once a touch moves more than 10 px vertically. */
class KeyboardDismissLayout : FrameLayout {
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : super(context, attrs, defStyleAttr)

    /**
     * Null until the first down. It is not cleared on up, so a stray move is measured against the
     * previous down.
     */
    private var lastTouchY: Float? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> lastTouchY = event.y
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                val touchY = lastTouchY
                if (touchY != null) {
                    // Example: a down at 100 followed by a move to 112 gives 12, which hides the
                    // keyboard; a move to 108 does not.
                    if (abs(event.y - touchY) > 10) {
                        KeyboardUtils.hideKeyboard(context)
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
