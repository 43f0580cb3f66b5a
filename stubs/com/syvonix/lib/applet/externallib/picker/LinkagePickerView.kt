// Stands in for the wheel picker library's LinkagePickerView: three WheelViews side by side whose
// second and third wheels follow what the wheels before them select, through a LinkageProvider.
package com.syvonix.lib.applet.externallib.picker

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.syvonix.lib.applet.externallib.picker.listener.OnLinkageSelectedListener
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import com.syvonix.lib.applet.externallib.wheel.format.WheelFormatter
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener

/**
 * Changing a wheel refills only the wheels after it. The filling flag stops the selections that
 * refilling sets off from refilling again, and the listener hears once per change, after the
 * refill.
 */
class LinkagePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), OnItemSelectedListener {

    val linkage1WheelView = WheelView(context)
    val linkage2WheelView = WheelView(context)
    val linkage3WheelView = WheelView(context)
    private val wheels = listOf(linkage1WheelView, linkage2WheelView, linkage3WheelView)
    private var provider: LinkageProvider? = null
    private var listener: OnLinkageSelectedListener? = null
    /**
     * When false, a refilled wheel keeps its old index, which setSelectedPosition clamps to the
     * new list's length.
     */
    private var resetSelectedPosition = true
    private var filling = false

    init {
        orientation = HORIZONTAL
        wheels.forEach {
            addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            it.onItemSelectedListener = this
        }
    }

    val linkage1SelectedItem: Any? get() = linkage1WheelView.selectedItem
    val linkage2SelectedItem: Any? get() = linkage2WheelView.selectedItem
    val linkage3SelectedItem: Any? get() = linkage3WheelView.selectedItem

    fun setData(data: List<*>, provider: LinkageProvider) {
        this.provider = provider
        filling = true
        linkage1WheelView.setData(data)
        fillSecond()
        filling = false
        notifyLinkage()
    }

    private fun fillSecond() {
        val provider = provider ?: return
        val position = linkage2WheelView.selectedPosition
        linkage2WheelView.setData(provider.secondItems(linkage1SelectedItem))
        if (!resetSelectedPosition) linkage2WheelView.setSelectedPosition(position)
        fillThird()
    }

    private fun fillThird() {
        val provider = provider ?: return
        val position = linkage3WheelView.selectedPosition
        linkage3WheelView.setData(provider.thirdItems(linkage1SelectedItem, linkage2SelectedItem))
        if (!resetSelectedPosition) linkage3WheelView.setSelectedPosition(position)
    }

    override fun onItemSelected(wheelView: WheelView, adapter: WheelAdapter<*>, position: Int) {
        if (filling) return
        filling = true
        when (wheelView) {
            linkage1WheelView -> fillSecond()
            linkage2WheelView -> fillThird()
        }
        filling = false
        notifyLinkage()
    }

    private fun notifyLinkage() {
        listener?.onLinkageSelected(linkage1WheelView, linkage2WheelView, linkage3WheelView)
    }

    fun setOnLinkageSelectedListener(listener: OnLinkageSelectedListener?) {
        this.listener = listener
    }

    fun setResetSelectedPosition(reset: Boolean) {
        resetSelectedPosition = reset
    }

    /** Selects, wheel by wheel, the item whose shown text (or string form) is the given value. */
    fun setSelectedItems(first: Any?, second: Any?, third: Any?, smoothScroll: Boolean) {
        // This stub ignores smoothScroll and jumps straight to each matching item.
        select(linkage1WheelView, first)
        select(linkage2WheelView, second)
        select(linkage3WheelView, third)
    }

    fun setSelectedItems(first: Any?, second: Any?, smoothScroll: Boolean) = setSelectedItems(first, second, null, smoothScroll)

    fun setSelectedPositions(first: Int, second: Int, third: Int) {
        linkage1WheelView.setSelectedPosition(first)
        linkage2WheelView.setSelectedPosition(second)
        linkage3WheelView.setSelectedPosition(third)
    }

    private fun select(wheel: WheelView, value: Any?) {
        if (value == null) return
        val index = wheel.getItems().indexOfFirst {
            it == value || it.toString() == value.toString() || wheel.getFormatter()?.format(it) == value.toString()
        }
        if (index >= 0) wheel.setSelectedPosition(index)
    }

    fun setTextFormatter(formatter: WheelFormatter) = wheels.forEach { it.setTextFormatter(formatter) }
    fun setAutoFitTextSize(autoFit: Boolean) = wheels.forEach { it.setAutoFitTextSize(autoFit) }
    fun setVisibleItems(count: Int) = wheels.forEach { it.setVisibleItems(count) }
    fun setTextSize(sizeSp: Float) = wheels.forEach { it.setTextSize(sizeSp) }
    fun setCurved(curved: Boolean) = wheels.forEach { it.setCurved(curved) }
    fun setSelectedTextColorRes(colorRes: Int) = wheels.forEach { it.setSelectedTextColorRes(colorRes) }
    fun setNormalTextColorRes(colorRes: Int) = wheels.forEach { it.setNormalTextColorRes(colorRes) }
    fun setShowDivider(show: Boolean) = wheels.forEach { it.setShowDivider(show) }
    fun setDividerColorRes(colorRes: Int) = wheels.forEach { it.setDividerColorRes(colorRes) }
    fun setDividerHeight(heightDp: Float) = wheels.forEach { it.setDividerHeight(heightDp) }
    fun setLineSpacing(spacingDp: Float) = wheels.forEach { it.setLineSpacing(spacingDp) }
}
