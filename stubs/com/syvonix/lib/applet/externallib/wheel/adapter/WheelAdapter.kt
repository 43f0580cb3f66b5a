// Stands in for the wheel picker library's WheelAdapter: the items of one wheel, on the
// program's own RangeWheelAdapter (full list plus an optional selectable range).
package com.syvonix.lib.applet.externallib.wheel.adapter

import com.syvonix.lib.applet.externallib.wheel.data.RangeWheelAdapter

class WheelAdapter<T>(data: List<T>? = null) : RangeWheelAdapter<T>(data)
