/*
 * Draws a horizontal row of dots, one per page, centred in the view, with the dot at the current
 * page index painted in the select colour and the rest in the unselect colour. Size and colours
 * come from styled attributes read once at construction. Callers set the page count and index, and
 * each setter invalidates so the next draw picks them up.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.syvonix.lib.applet.R

class PageMoreMenuIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val selectPaint: Paint = Paint()
    private val unselectPaint: Paint = Paint()

    private var pageCount: Int = 0

    private var pageIndex: Int = 0

    /**
     * The attribute read in init overwrites this value and falls back to 12 rather than 30 when
     * the attribute is unset.
     */
    private var dotRadius = 30f
    private var dotSpace = 30f
    private var selectColor = Color.BLUE
    private var unselectColor = Color.GRAY

    init {
        // The typed array is recycled straight after the four reads, so every attribute must be
        // read inside this block.
        context.obtainStyledAttributes(attrs, R.styleable.PageMoreMenuIndicator).apply {
            dotRadius = getDimension(
                R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_radius,
                12f
            )
            dotSpace = getDimension(
                R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_space,
                30f
            )
            selectColor = getColor(
                R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_select_color,
                Color.BLUE
            )
            unselectColor = getColor(
                R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_unselect_color,
                Color.GRAY
            )
        }.recycle()

        selectPaint.color = selectColor
        unselectPaint.color = unselectColor
    }

    fun setPageCount(pageCount: Int) {
        this.pageCount = pageCount
        invalidate()
    }

    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        // With zero pages or one page there is nothing to switch between, so no dots are drawn.
        if (pageCount < 2) return

        val diameter = dotRadius * 2
        // For example, 3 pages with radius 12 and space 30 give 3 × 24 + 2 × 30 = 132, so in a
        // 300-wide view the first dot starts at (300 − 132) / 2 = 84.
        val totalWidth = pageCount * diameter + (pageCount - 1) * dotSpace
        var left = (width - totalWidth) / 2f
        // An index outside 0 until pageCount matches no dot, so every dot is drawn unselected.
        repeat(pageCount) { index ->
            canvas.drawOval(
                left,
                height / 2f - dotRadius,
                left + diameter,
                height / 2f + dotRadius,
                if (index == pageIndex) selectPaint else unselectPaint
            )
            left += dotSpace + diameter
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width takes the size from the spec whatever its mode, and the height is always one
        // dot diameter.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (dotRadius * 2).toInt())
    }
}
