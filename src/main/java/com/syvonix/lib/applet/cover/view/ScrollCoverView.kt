/*
 * Scrollable cover that holds child covers in an inner FrameLayout and reports touches to a
 * ScrollCoverCallback. The public constructor puts that FrameLayout inside the ScrollView and then
 * attaches to the parent through a PlainCover adapter. addCover marks each child so it stops
 * forwarding touches to the page. Touches always reach ScrollView as well, so scrolling works
 * alongside tap detection.
 */
package com.syvonix.lib.applet.cover.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class ScrollCoverView private constructor(
    context: Context,
    override val callback: ScrollCoverCallback?
) : ScrollView(context), ICover<PlainCover> {

    override val coverAdapter: PlainCover = PlainCover(context, this, this)
    override lateinit var coverParams: CoverParams

    override val contentView: FrameLayout by lazy {
        FrameLayout(context)
    }
    override var parentCover: ICover<out BaseCover>? = null

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: ScrollCoverCallback?
    ) : this(context, callback) {
        if (parent is ICover<*>) {
            this.parentCover = parent
        }
        // A ScrollView takes a single direct child, so covers go into this FrameLayout through
        // addCover rather than into the ScrollView.
        addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        coverAdapter.attach(parent, coverParams)
    }


    override fun addCover(cover: ICover<out BaseCover>) {
        // Covers that are not Views are ignored.
        if (cover is View) {
            cover.coverParams.inScrollCoverView = true
            contentView.addView(cover, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun applyCoverParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    private var tapPending = false
    private var downEvent: MotionEvent? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (callback != null) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    tapPending = true
                    downEvent = MotionEvent.obtain(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Every move is reported, drag or not, before the 10 px tap check.
                    callback.onCoverTouch(this, event)
                    if (downEvent == null || abs(event.x - downEvent!!.x) > 10 || abs(event.y - downEvent!!.y) > 10) {
                        tapPending = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (tapPending && downEvent != null) {
                        // As in BaseCoverView, the tap is reported with the down event's position.
                        callback.onTouch(this, downEvent!!)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    tapPending = false
                }
                else -> {
                }
            }
            // Both branches return ScrollView's result, so the callback never decides whether an
            // event is consumed.
            return super.onTouchEvent(event)
        } else {
            return super.onTouchEvent(event)
        }
    }

    interface ScrollCoverCallback : ICover.TouchListener {
        fun onCoverTouch(cover: ICover<out BaseCover>, event: MotionEvent)
    }
}
