// Stands in for the bottom sheet library's listener: told when the sheet shows, when an item is
// picked and when the sheet closes.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, extra: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, extra: Any?)

    fun onSheetDismissed(bottomSheet: BottomSheet, extra: Any?, dismissEvent: Int)
}
