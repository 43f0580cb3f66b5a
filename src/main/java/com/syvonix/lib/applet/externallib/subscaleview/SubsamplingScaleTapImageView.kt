/*
 * Adds tap detection to SubsamplingScaleImageView: when a listener is set, a press that is
 * released within 200 ms of going down and never moves more than the system touch slop from its
 * start calls the listener. Every event is still passed to the parent view, so its own panning and
 * zooming keep working.
 */
package com.syvonix.lib.applet.externallib.subscaleview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlin.math.abs

class SubsamplingScaleTapImageView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null) : SubsamplingScaleImageView(context, attr) {

    private val scaledTouchSlop by lazy { ViewConfiguration.get(getContext()).scaledTouchSlop.toFloat() }
    private var downX: Float = 0F
    private var downY: Float = 0F
    private var tapPending = false
    private var tapListener: OnTapListener? = null

    interface OnTapListener {
        fun onTap()
    }
    companion object
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no listener the parent handles the event alone and the tap state is left untouched.
        if (tapListener == null) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                tapPending = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.x - downX) > scaledTouchSlop || abs(event.y - downY) > scaledTouchSlop) {
                    tapPending = false
                }
            }

            MotionEvent.ACTION_UP -> {
                // A short press that stayed within the touch slop counts as a tap
                val deltaTime = event.eventTime - event.downTime
                // The time is measured from the gesture's first down, so a release after 199 ms
                // counts and one at 200 ms does not.
                if (deltaTime < 200 && tapPending) {
                    tapListener?.onTap()
                }
            }
        }
        return super.onTouchEvent(event)
    }
    fun setOnTapListener(listener: OnTapListener) {
        tapListener = listener
    }
}
