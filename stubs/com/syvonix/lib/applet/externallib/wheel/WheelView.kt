// Stands in for the wheel picker library's WheelView: holds one wheel's items, its selected
// position and selectable range, draws the selected item's text through the formatter, and tells
// its listener of each selection. A tap above the middle selects the item before, below it the
// item after.
package com.syvonix.lib.applet.externallib.wheel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import com.syvonix.lib.applet.externallib.wheel.format.WheelFormatter
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener

/**
 * Each setSelectedPosition tells the listener, even when the position does not change. Only the
 * selected item and up to visibleItems / 2 neighbours on each side are drawn.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    enum class ScrollMode { CANT_SCROLL }

    private val adapter = WheelAdapter<Any?>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 18 * resources.displayMetrics.scaledDensity }
    private val dividerPaint = Paint()
    private var textFormatter: WheelFormatter? = null
    private var visibleItems = 5
    private var lineSpacing = 0f
    private var showDivider = false
    private var dividerHeight = 0f

    var onItemSelectedListener: OnItemSelectedListener? = null

    var selectedPosition: Int = 0
        private set

    val selectedItem: Any?
        get() = adapter.getItem(selectedPosition)

    fun setData(data: List<*>) {
        adapter.setItems(data)
        adapter.setRange(-1, -1)
        setSelectedPosition(0)
    }

    fun getItems(): List<Any?> = adapter.getItems()

    fun getFormatter(): WheelFormatter? = textFormatter

    fun setTextFormatter(formatter: WheelFormatter) {
        textFormatter = formatter
        invalidate()
    }

    /** Out-of-range positions are clamped to the visible items; the listener is told. */
    @JvmOverloads
    fun setSelectedPosition(position: Int, smoothScroll: Boolean = false, smoothDuration: Int = 0) {
        // smoothScroll and smoothDuration are ignored in this stub, so the selection jumps. With 4
        // selectable items, position 9 becomes 3 and -2 becomes 0.
        val last = adapter.getVisibleCount() - 1
        selectedPosition = if (last < 0) 0 else position.coerceIn(0, last)
        invalidate()
        onItemSelectedListener?.onItemSelected(this, adapter, selectedPosition)
    }

    /** From now on only items start..end (inclusive) can be selected; the selection stays inside. */
    fun setSelectableRange(start: Int, end: Int, mode: ScrollMode) {
        // This stub ignores mode.
        adapter.setRange(start, end)
        val last = adapter.getVisibleCount() - 1
        selectedPosition = if (last < 0) 0 else selectedPosition.coerceIn(0, last)
        invalidate()
    }

    fun setAutoFitTextSize(autoFit: Boolean) {
        // Text is drawn at the set size; long items are clipped by the view's bounds.
    }

    fun setTextSize(sizeSp: Float) {
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, resources.displayMetrics)
        requestLayout()
    }

    fun setCurved(curved: Boolean) {
        // Items are drawn flat.
    }

    fun setSelectedTextColorRes(colorRes: Int) {
        paint.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    private var normalTextColor = Color.GRAY

    fun setNormalTextColor(color: Int) {
        normalTextColor = color
        invalidate()
    }

    fun setNormalTextColorRes(colorRes: Int) = setNormalTextColor(ContextCompat.getColor(context, colorRes))

    fun setVisibleItems(count: Int) {
        visibleItems = count
        requestLayout()
    }

    fun setShowDivider(show: Boolean) {
        showDivider = show
        invalidate()
    }

    fun setDividerColorRes(colorRes: Int) {
        dividerPaint.color = ContextCompat.getColor(context, colorRes)
    }

    fun setDividerHeight(heightDp: Float) {
        dividerHeight = heightDp * resources.displayMetrics.density
    }

    fun setLineSpacing(spacingDp: Float) {
        lineSpacing = spacingDp * resources.displayMetrics.density
        requestLayout()
    }

    private fun itemHeight(): Float = paint.fontSpacing + lineSpacing

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wanted = (itemHeight() * visibleItems).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec))
    }

    private fun textOf(position: Int): String? {
        val item = adapter.getItem(position) ?: return null
        return textFormatter?.format(item) ?: item.toString()
    }

    override fun onDraw(canvas: Canvas) {
        val centre = height / 2f
        val item = itemHeight()
        val normal = Paint(paint).apply { color = normalTextColor }
        for (offset in -(visibleItems / 2)..(visibleItems / 2)) {
            val text = textOf(selectedPosition + offset) ?: continue
            val p = if (offset == 0) paint else normal
            val baseline = centre + offset * item - (p.ascent() + p.descent()) / 2
            canvas.drawText(text, (width - p.measureText(text)) / 2, baseline, p)
        }
        if (showDivider) {
            canvas.drawRect(0f, centre - item / 2, width.toFloat(), centre - item / 2 + dividerHeight, dividerPaint)
            canvas.drawRect(0f, centre + item / 2, width.toFloat(), centre + item / 2 + dividerHeight, dividerPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // A tap past either end stays on the end item because of the clamp. Dragging and
            // flinging do not scroll in this stub.
            setSelectedPosition(if (event.y < height / 2f) selectedPosition - 1 else selectedPosition + 1)
        }
        return true
    }
}
