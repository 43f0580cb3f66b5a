/*
 * Formats a value with a pattern in the default locale and gives an empty string for null;
 * subclasses must override formatValue, since the base one throws.
 */
package com.syvonix.lib.applet.externallib.wheel.format

import java.util.Locale

open class StringFormatter<T>(
        private val pattern: String = "%s"
) : WheelFormatter {

    override fun format(value: Any?): String {
        var formattedValue = ""
        value?.let({
            formattedValue = String.format(Locale.getDefault(), pattern, formatValue(it as T))
        })
        return formattedValue
    }

    open fun formatValue(value: T): Any {
        throw NullPointerException()
    }
}
