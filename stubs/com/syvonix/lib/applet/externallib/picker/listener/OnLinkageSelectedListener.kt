// Stands in for the wheel picker library's OnLinkageSelectedListener: told the three wheels of a
// linkage picker whenever a selection in them changes.
package com.syvonix.lib.applet.externallib.picker.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView

interface OnLinkageSelectedListener {
    fun onLinkageSelected(firstWv: WheelView, secondWv: WheelView?, thirdWv: WheelView?)
}
