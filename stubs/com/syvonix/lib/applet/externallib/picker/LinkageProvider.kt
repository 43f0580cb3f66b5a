// Stands in for the wheel picker library's linkage data contract: the items of the second and
// third wheels of a LinkagePickerView for what the wheels before them select.
package com.syvonix.lib.applet.externallib.picker

interface LinkageProvider {
    fun secondItems(firstItem: Any?): List<*>

    fun thirdItems(firstItem: Any?, secondItem: Any?): List<*>
}
