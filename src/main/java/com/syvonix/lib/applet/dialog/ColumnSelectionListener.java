/*
 * Forwards a wheel selection in one column of MultiColumnPickerDialog to that dialog's change
 * callback as (column index, selected position). The callback is read from the dialog on each
 * selection, so a null callback just makes the selection a no-op.
 */
package com.syvonix.lib.applet.dialog;

import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter;
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class ColumnSelectionListener implements OnItemSelectedListener {

    /**
     * Zero-based column this listener was built for, passed as the first callback argument.
     */
    final int columnIndex;

    final MultiColumnPickerDialog dialog;

    public ColumnSelectionListener(int columnIndex, MultiColumnPickerDialog dialog) {
        this.columnIndex = columnIndex;
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(@NotNull WheelView wheelView, @NotNull WheelAdapter<?> adapter, int position) {
        Function2<? super Integer, ? super Integer, kotlin.Unit> changeCallback = MultiColumnPickerDialog.getChangeCallback(dialog);
        if (changeCallback != null) {
            changeCallback.invoke(columnIndex, position);
        }
    }


}
