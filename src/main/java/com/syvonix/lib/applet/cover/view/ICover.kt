package com.syvonix.lib.applet.cover.view

import android.view.MotionEvent
import android.widget.FrameLayout

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * T is the adapter type that coverAdapter returns.
 */
interface ICover<T : BaseCover> {

    /**
     * Receives each touch event together with the cover it happened on.
     */
    interface TouchListener {
        fun onTouch(iCover: ICover<out BaseCover>, event: MotionEvent)
    }

    var coverParams: CoverParams

    val contentView: FrameLayout

    /**
     * May be null, so callers must handle a cover that has no parent.
     */
    val parentCover: ICover<out BaseCover>?

    fun applyCoverParams(newParams: CoverParams)

    fun addCover(cover: ICover<out BaseCover>)

    val callback: TouchListener?

    val coverAdapter: T
}
