/*
 * Narrows the dependent wheels of a linked picker after a selection: the second wheel to the range
 * held by the first wheel's selected RegionNode, and the third to the range held by the second
 * wheel's. Wheels that are null or not VISIBLE are left untouched.
 */
package com.syvonix.lib.applet.dialog;

import android.view.View;

import com.syvonix.lib.applet.externallib.picker.listener.OnLinkageSelectedListener;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.region.RegionNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LinkageSelectionListener implements OnLinkageSelectedListener {

    @Override
    public void onLinkageSelected(@NotNull WheelView firstWv, @Nullable WheelView secondWv, @Nullable WheelView thirdWv) {
        // Limit each visible dependent wheel to the range of its parent's selected item
        int defaultIndex = 0;
        if (secondWv != null && secondWv.getVisibility() == View.VISIBLE) {
            RegionNode selectedItem = (RegionNode) firstWv.getSelectedItem();
            // getIndex and getPosition of the parent item give the two range bounds. With no
            // selected item the fallback is 0 and 11, and for the third wheel 0 and 30.
            // CANT_SCROLL is the mode used for out-of-range items.
            secondWv.setSelectableRange(selectedItem != null ? selectedItem.getIndex() : defaultIndex,
                selectedItem != null ? selectedItem.getPosition() : 11,
                WheelView.ScrollMode.CANT_SCROLL);
        }

        if (thirdWv != null && thirdWv.getVisibility() == View.VISIBLE) {
            RegionNode selectedItem;
            // The second wheel's selection is read after its own range was set just above.
            if (secondWv != null) {
                selectedItem = (RegionNode) secondWv.getSelectedItem();
            } else {
                selectedItem = null;
            }
            thirdWv.setSelectableRange(selectedItem != null ? selectedItem.getIndex() : defaultIndex,
                selectedItem != null ? selectedItem.getPosition() : 30,
                WheelView.ScrollMode.CANT_SCROLL);
        }
    }


}
