// Stands in for the wheel picker library's OnItemSelectedListener: told each item a wheel selects.
package com.syvonix.lib.applet.externallib.wheel.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter

interface OnItemSelectedListener {
    fun onItemSelected(wheelView: WheelView, adapter: WheelAdapter<*>, position: Int)
}
