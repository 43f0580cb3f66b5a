// Stands in for the wheel picker library's WheelFormatter: turns a wheel item into the text shown.
package com.syvonix.lib.applet.externallib.wheel.format

interface WheelFormatter {
    fun format(value: Any?): String
}
