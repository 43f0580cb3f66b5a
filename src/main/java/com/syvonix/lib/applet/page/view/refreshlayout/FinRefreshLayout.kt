package com.syvonix.lib.applet.page.view.refreshlayout

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Pull-to-refresh round a page: pulling the content down from its top reveals the header; let go
 * past the header's height, the layout refreshes and calls its listener until stopRefresh.
 */
class FinRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var headerRef: RefreshHeader? = null

    val header: RefreshHeader?
        get() = headerRef

    private var content: View? = null
    private var listener: OnRefreshListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var dragging = false
    private var offset = 0

    var isRefreshing = false
        private set

    fun setHeader(header: RefreshHeader) {
        (this.header as? View)?.let { removeView(it) }
        headerRef = header
        if (header is View) {
            addView(header, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setContent(view: View) {
        content?.let { removeView(it) }
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        content = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    /**
     * Shows the header at its full height and refreshes; notify false only shows it.
     */
    fun startRefresh(notify: Boolean) {
        if (isRefreshing) return
        val header = header ?: return
        isRefreshing = true
        moveTo(header.getHeaderHeight())
        header.onRefresh(this)
        if (notify) {
            postDelayed({ listener?.onRefresh() }, header.getStartDelay())
        }
    }

    fun stopRefresh() {
        if (!isRefreshing) return
        isRefreshing = false
        val header = header
        header?.onComplete(this, true)
        postDelayed({
            moveTo(0)
            header?.onReset(this)
        }, header?.getEndDelay() ?: 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The header sits just above the content.
        (header as? View)?.let { it.translationY = (offset - it.height).toFloat() }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || isRefreshing || header == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val canScrollUp = content?.canScrollVertically(-1) ?: false
                if (!canScrollUp && ev.y - downY > touchSlop) {
                    dragging = true
                    header?.onPrepare(this)
                }
            }
        }
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val header = header
        if (!dragging || header == null) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val max = header.getMaxDragHeight().takeIf { it > 0 } ?: Int.MAX_VALUE
                // Half of the finger's travel moves the content, up to the header's maximum.
                val position = ((event.y - downY) / 2).toInt().coerceIn(0, max)
                moveTo(position)
                val headerHeight = header.getHeaderHeight()
                val percent = if (headerHeight > 0) position.toFloat() / headerHeight else 0f
                header.onScroll(this, position, percent, isRefreshing)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val headerHeight = header.getHeaderHeight()
                if (event.actionMasked == MotionEvent.ACTION_UP && headerHeight > 0 && offset >= headerHeight) {
                    startRefresh(true)
                } else {
                    moveTo(0)
                    header.onReset(this)
                }
            }
        }
        return true
    }

    private fun moveTo(position: Int) {
        offset = position
        content?.translationY = position.toFloat()
        (header as? View)?.let { it.translationY = (position - it.height).toFloat() }
    }
}
