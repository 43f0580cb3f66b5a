/*
 * Keeps a full list of wheel items and an optional sub-range copied out of it. Every read goes to
 * the range when one is active and the force flag is off, and to the full list otherwise. setRange
 * decides whether the range is active, and index lookups return null instead of throwing when the
 * index is out of bounds.
 */
package com.syvonix.lib.applet.externallib.wheel.data

abstract class RangeWheelAdapter<T>(
        data: List<T>? = null
){

    private val items: MutableList<T> = mutableListOf<T>()
    /**
     * Filled only by setRange, so replacing items with setItems leaves this copy as it was until
     * setRange runs again.
     */
    private val rangeDataList: MutableList<T> by lazy {  mutableListOf<T>() }
    private var forceItems: Boolean = false
    private var rangeActive: Boolean = false

    init {
        data?.let {
            setItems(it)
        }
    }

    // When set, the full item list is used even while a range is active
    fun setForceItems(force: Boolean) {
        forceItems = force
    }

    fun getVisibleCount(): Int {
        val something =
                if (!forceItems && rangeActive) {
                    getRangeItems()
                } else {
                    items
                }
        return something.size
    }

    fun getItemCount(): Int {
        return items.size
    }

    fun isForceItems(): Boolean {
        return forceItems
    }

    fun getItem(index: Int): T? {
        if (!forceItems && rangeActive) {

            return if (isValidIndex(index, getRangeItems())){
                getRangeItems()[index]
            } else {
                null
            }
        }
        return if (isValidIndex(index, items)){
            items[index]
        } else {
            null
        }
    }

    fun setItems(data: List<T>) {
        items.clear()
        items.addAll(data)
    }
    fun setRange(start: Int, end: Int){
        // An empty list, a negative, reversed or out-of-bounds bound switches the range off; for
        // 10 items, setRange(2, 4) copies indices 2, 3 and 4, giving a visible count of 3.
        if(start < 0 || end < 0 || start > end || !isValidIndex(start, items) || !isValidIndex(end, items)){
            rangeActive = false
            getRangeItems().clear()
        } else {
            rangeActive = true
            getRangeItems().clear()
            for (idx in start..end){
                getRangeItems().add(items[idx])
            }
        }
    }

    fun getItems(): List<T> {
        if (!forceItems && rangeActive) {
            return getRangeItems()
        }
        return items
    }
    fun isValidIndex(idx: Int, dataList: List<T>): Boolean {
        return !dataList.isEmpty() && idx >= 0 && dataList.size > idx
    }

    private fun getRangeItems(): MutableList<T> {
        return rangeDataList
    }
}
