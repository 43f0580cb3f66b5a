/*
 * Shows a two-wheel linked picker for an hour and a minute, built from a list of RegionNode items,
 * and reports the chosen pair back as strings. The constructor only stores its arguments, and
 * initViews configures the LinkagePickerView, the optional title and the two buttons. Only after
 * that does it preselect the entry given in selectedItem. Confirm reads both wheels, strips the
 * localized unit words and passes the two strings to confirmCallback. Cancel and every other
 * cancellation go through the dialog's cancel listener to cancelCallback.
 */
package com.syvonix.lib.applet.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView;
import com.syvonix.lib.applet.modules.ui.picker.adapter.DefaultAdapter;
import com.syvonix.lib.applet.picker.adapter.LocaleUnitAdapter;
import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.picker.TimeUtils;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import java.util.List;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Pair;
import kotlin.Unit;

public final class DateTimePickerDialog2 extends BaseDialog {

    /**
     * Tree handed to the picker with a DefaultAdapter; the confirm handler casts the first and
     * second wheels' selected items back to RegionNode and reads their names.
     */
    private final List<RegionNode> levelModelList;
    /**
     * Raw Pair whose first and second values must both be Strings, the hour and the minute. The
     * last step of initViews casts each one and passes it through TimeUtils.localizeTime before
     * selecting it, so a non-String value throws ClassCastException there.
     */
    private final Pair selectedItem;
    private final String title;
    /**
     * Runs from the cancel listener only, so it never runs after a confirm, which dismisses
     * instead of cancelling.
     */
    private final Function0<Unit> cancelCallback;
    /**
     * Receives the hour text and then the minute text, after the unit words have been removed.
     */
    private final Function2<? super String, ? super String, Unit> confirmCallback;

    public DateTimePickerDialog2(
            @NotNull Context context,
            @NotNull List<RegionNode> levelModelList,
            @NotNull Pair selectedItem,
            @Nullable String title,
            @Nullable Function0<Unit> cancelCallback,
            @Nullable Function2<? super String, ? super String, Unit> confirmCallback
    ) {
        super(context);

        this.levelModelList = levelModelList;
        this.selectedItem = selectedItem;
        this.title = title;
        this.cancelCallback = cancelCallback;
        this.confirmCallback = confirmCallback;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fin_applet_datetime_picker_dialog;
    }

    @Override
    public void initViews() {
        // Dialog.cancel() fires this listener, so the Cancel button and any other cancellation
        // both reach cancelCallback. The confirm path calls dismiss(), which does not fire it, so
        // the two callbacks never run for the same showing.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Function0<Unit> cancel = cancelCallback;
                if (cancel != null) {
                    cancel.invoke();
                }
            }
        });
        ((OrientationListenLayout) findViewById(R.id.root)).setOnOrientationChangedListener(this);
        ((LinkagePickerView) findViewById(R.id.lpv)).setResetSelectedPosition(false);
        ((LinkagePickerView) findViewById(R.id.lpv)).setAutoFitTextSize(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextFormatter(new LocaleUnitAdapter());
        ((LinkagePickerView) findViewById(R.id.lpv)).setData(levelModelList, new DefaultAdapter());
        ((LinkagePickerView) findViewById(R.id.lpv)).setVisibleItems(7);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextSize(18.0F);
        ((LinkagePickerView) findViewById(R.id.lpv)).setCurved(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setShowDivider(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerHeight(0.5f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setLineSpacing(17.0F);
        String titleText = title;
        // A null or empty title hides the whole llTitle row instead of showing a blank header.
        if ((titleText != null && titleText.length() != 0)) {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText(title);
            LinearLayout llTitle = (LinearLayout) findViewById(R.id.llTitle);
            llTitle.setVisibility(View.VISIBLE);
        } else {
            LinearLayout llTitle = (LinearLayout) findViewById(R.id.llTitle);
            llTitle.setVisibility(View.GONE);
        }
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                cancel();
            }
        });
        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Falls back to "00" when the first wheel has no selected item or the item's name
                // is null.
                RegionNode linkage1SelectedItem = (RegionNode) ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1SelectedItem();
                String hour;
                String hourText = (linkage1SelectedItem != null && (hour = linkage1SelectedItem.getName()) != null) ? hour : "00";
                RegionNode linkage2SelectedItem = (RegionNode) ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2SelectedItem();
                String minute;
                String minuteText;
                // Same fallback for the second wheel, so the callback never receives null.
                if (linkage2SelectedItem != null && (minute = linkage2SelectedItem.getName()) != null) {
                    minuteText = minute;
                } else {
                    minuteText = "00";
                }
                Function2<? super String, ? super String, Unit> confirm = confirmCallback;
                if (confirm != null) {
                    // Strip the localized hour/minute unit suffix before passing the values on
                    String hourUnit = getContext().getString(R.string.fin_time_picker_hour);
                    // The replace is case-sensitive because ignoreCase is false, and it removes
                    // every occurrence of the unit string. For example, an item named "08"
                    // followed by the hour unit string becomes "08".
                    String hourName = StringsKt.replace(hourText, hourUnit, "", false);
                    String minuteUnit = getContext().getString(R.string.fin_time_picker_minute);
                    confirm.invoke(hourName, StringsKt.replace(minuteText, minuteUnit, "", false));
                }
                // Runs whether or not confirmCallback is set, so Confirm always closes the dialog
                // without firing the cancel listener.
                dismiss();
            }
        });
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedItems(TimeUtils.localizeTime((String) selectedItem.getFirst()), TimeUtils.localizeTime((String) selectedItem.getSecond()), true);
    }
}
