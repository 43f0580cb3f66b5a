/*
 * Base for cover views that turn touches into taps or drags. A touch that stays within 10 px of
 * its down point is reported to the callback as a tap on UP, while a larger move is forwarded to
 * the page web view. attachTo stores the PageCore that forwarding goes through and hands the
 * parent and params to coverAdapter.
 */
package com.syvonix.lib.applet.cover.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

abstract class BaseCoverView<T : BaseCover> constructor(context: Context) : FrameLayout(context),
    ICover<T> {
    /**
     * The view itself is the content container, so content is added directly to it.
     */
    override val contentView: FrameLayout by lazy {
        this
    }
    override lateinit var coverParams: CoverParams
    override var parentCover: ICover<out BaseCover>? = null
    var pageCore: PageCore? = null

    override fun addCover(cover: ICover<out BaseCover>) {

    }

    override fun applyCoverParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val callback = this.callback
        return if (callback != null) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    dispatchToPage(false, null)
                    tapPending = true
                    downEvent = MotionEvent.obtain(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Example: a down at (100,100) followed by a move to (105,108) stays a tap,
                    // while a move to (112,100) exceeds 10 on x, so the tap is dropped and this
                    // event goes to the page.
                    if (downEvent == null || abs(event.x - downEvent!!.x) > 10 || abs(event.y - downEvent!!.y) > 10) {
                        tapPending = false
                        dispatchToPage(true, event)
                    } else {
                        dispatchToPage(false, null)
                        return true
                    }
                    return false
                }
                MotionEvent.ACTION_UP -> {
                    if (tapPending && downEvent != null) {
                        // The stored down event is passed, so the tap position is where the finger
                        // went down.
                        callback.onTouch(this, downEvent!!)
                    }
                    dispatchToPage(false, null)
                }
                MotionEvent.ACTION_CANCEL -> {
                    tapPending = false
                }
                else -> {
                }
            }
            true
        } else {
            super.onTouchEvent(event)
        }
    }

    fun attachTo(parent: FrameLayout, coverParams: CoverParams, pageCore: PageCore?) {
        this.pageCore = pageCore
        if (parent is ICover<*>) {
            parentCover = parent
        }
        coverAdapter.attach(parent, coverParams)
    }

    private var tapPending = false
    private var downEvent: MotionEvent? = null
    private fun dispatchToPage(dispatch: Boolean, event: MotionEvent?) {
        // This reads the lateinit coverParams, so it must be set before the first touch. Covers
        // inside a ScrollCoverView are flagged by its addCover and never forward.
        if (coverParams.inScrollCoverView == true) return
        pageCore?.pageWebView?.dispatchTouchEvent(dispatch, event)
    }
}
