// Stands in for the wheel picker library's WheelView: holds one wheel's items, its selected
// position and selectable range, and draws the selected item's text through the formatter.
package com.syvonix.lib.applet.externallib.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import com.syvonix.lib.applet.externallib.wheel.format.WheelFormatter

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    enum class ScrollMode { CANT_SCROLL }

    private val adapter = WheelAdapter<Any?>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 18 * resources.displayMetrics.scaledDensity }
    private var textFormatter: WheelFormatter? = null

    var selectedPosition: Int = 0
        private set

    val selectedItem: Any?
        get() = adapter.getItem(selectedPosition)

    fun setData(data: List<*>) {
        adapter.setItems(data)
        adapter.setRange(-1, -1)
        setSelectedPosition(0)
    }

    fun setTextFormatter(formatter: WheelFormatter) {
        textFormatter = formatter
        invalidate()
    }

    /** Out-of-range positions are clamped to the visible items. */
    @JvmOverloads
    fun setSelectedPosition(position: Int, smoothScroll: Boolean = false, smoothDuration: Int = 0) {
        val last = adapter.getVisibleCount() - 1
        selectedPosition = if (last < 0) 0 else position.coerceIn(0, last)
        invalidate()
    }

    /** From now on only items start..end (inclusive) can be selected; the selection stays inside. */
    fun setSelectableRange(start: Int, end: Int, mode: ScrollMode) {
        adapter.setRange(start, end)
        setSelectedPosition(selectedPosition)
    }

    override fun onDraw(canvas: Canvas) {
        val item = selectedItem ?: return
        val text = textFormatter?.format(item) ?: item.toString()
        canvas.drawText(text, (width - paint.measureText(text)) / 2, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
    }
}
