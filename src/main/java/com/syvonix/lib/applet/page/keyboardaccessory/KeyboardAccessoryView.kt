/*
 * FrameLayout for one keyboard accessory, whose height comes from the style in its params and is
 * capped at 200 dp. The params constructor stores the params and tags the view with their id. The
 * style is applied when the view attaches, and again whenever updateParams finds a change. The
 * manager drives visibility through updateBottomMargin and hide.
 */
package com.syvonix.lib.applet.page.keyboardaccessory

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.modules.ext.toNumber
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.keyboard.KeyboardAccessoryItem

class KeyboardAccessoryView : FrameLayout, KeyboardAccessoryItem {

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)
    constructor(context: Context, params: KeyboardAccessoryParams) : this(context) {
        this.params = params
        tag = params.id
    }

    /**
     * Must be set before the view is attached, because onAttachedToWindow reads it; the
     * one-argument constructor leaves it unset.
     */
    lateinit var params: KeyboardAccessoryParams

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyStyle(params.style)
    }

    override fun updateBottomMargin(bottomMargin: Int) {
        // Shows the view only when the params are not hidden. The cast needs
        // FrameLayout.LayoutParams, which the manager's addView call supplies.
        visibility = if (params.hide) View.GONE else View.VISIBLE
        (layoutParams as LayoutParams).apply {
            this.bottomMargin = bottomMargin
        }
        requestLayout()
    }

    override fun hide() {
        visibility = View.GONE
    }

    fun updateParams(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FLog.d(TAG, "update\r\nkeyboardAccessoryParams : $keyboardAccessoryParams\r\nparams: $keyboardAccessoryParams")
        if (keyboardAccessoryParams == params) return

        val oldStyle = params.style
        val newStyle: KeyboardAccessoryStyle? = keyboardAccessoryParams.style
        // When the new style is null or unchanged, the new params are stored only if hide differs,
        // so changes to other fields are dropped in that case.
        if (newStyle == null || newStyle == oldStyle) {
            if (params.hide == keyboardAccessoryParams.hide) return
        }

        this.params = keyboardAccessoryParams.copy(style = newStyle ?: oldStyle)

        applyStyle(newStyle ?: oldStyle)
    }

    private fun applyStyle(newStyle: KeyboardAccessoryStyle?) {
        val layoutParams = layoutParams as LayoutParams
        layoutParams.width = LayoutParams.MATCH_PARENT
        val styleHeightNumber = newStyle?.height.toNumber().toFloat()
        val maxHeight = 200f
        // Example: a style height of 250 is capped to 200, then converted from dp to pixels.
        val height = if (styleHeightNumber > maxHeight) maxHeight else styleHeightNumber
        layoutParams.height = DensityUtils.dp2px(context, height)
        requestLayout()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }
}
