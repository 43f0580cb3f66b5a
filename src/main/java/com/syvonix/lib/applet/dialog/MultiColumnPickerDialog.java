/*
 * Shows a row of independent wheels, one created at runtime for each column list and preselected
 * from selectedPositions. Each user selection travels through ColumnSelectionListener to
 * changeCallback as (column, position), and the caller can answer with updateColumn to replace a
 * column's data without that change echoing back. Confirm sends the positions of the visible
 * wheels as a JSONArray and dismisses; cancellation from the button or the system runs
 * cancelCallback. updateColumn relies on wheelViews, which initViews fills, so initViews must run
 * first.
 */
package com.syvonix.lib.applet.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener;
import com.syvonix.lib.applet.picker.adapter.PlainTextAdapter;
import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

public final class MultiColumnPickerDialog extends BaseDialog {

    /**
     * One item list per wheel, in left-to-right display order.
     */
    private final List<List<RegionNode>> columns;

    /**
     * Indexed by column; it needs at least as many entries as columns, or get(index) in initViews
     * throws IndexOutOfBoundsException.
     */
    private List<Integer> selectedPositions;

    private final String title;

    private final Function2<? super Integer, ? super Integer, Unit> changeCallback;

    private final kotlin.jvm.functions.Function0<Unit> cancelCallback;

    private final Function1<? super JSONArray, Unit> confirmCallback;

    /**
     * Filled in column order by initViews, so list index equals column number for updateColumn.
     */
    private final ArrayList<WheelView> wheelViews;

    public MultiColumnPickerDialog(
        @NotNull Context context,
        @NotNull List<List<RegionNode>> levelModelList,
        @NotNull List<Integer> selectedPosition,
        @Nullable String title,
        @Nullable Function2<? super Integer, ? super Integer, Unit> changeCallback,
        @Nullable kotlin.jvm.functions.Function0<Unit> cancelCallback,
        @Nullable Function1<? super JSONArray, Unit> confirmCallback
    ) {

        super(context);

        this.columns = levelModelList;
        this.selectedPositions = selectedPosition;
        this.title = title;
        this.changeCallback = changeCallback;
        this.cancelCallback = cancelCallback;
        this.confirmCallback = confirmCallback;
        this.wheelViews = new ArrayList<>();
    }

    /**
     * Static accessor through which ColumnSelectionListener reads the private changeCallback on
     * every selection.
     */
    public static final Function2<? super Integer, ? super Integer, Unit> getChangeCallback(MultiColumnPickerDialog dialog) {
        return dialog.changeCallback;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fin_applet_multiple_picker_dialog;
    }

    @Override
    public void initViews() {
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                kotlin.jvm.functions.Function0<Unit> cancelCallback = MultiColumnPickerDialog.this.cancelCallback;
                if (cancelCallback != null) {
                    cancelCallback.invoke();
                }
            }
        });

        ((OrientationListenLayout) findViewById(R.id.root)).setOnOrientationChangedListener(this);

        int index = 0;
        // index is the zero-based column; i holds the next value and is assigned only after the
        // listener is built with the current one.
        for (List levelModels : this.columns) {
            int i = index + 1;

            WheelView wheelView = new WheelView(getContext());
            wheelView.setAutoFitTextSize(true);
            // Width 0 with weight 1 splits the llWv width equally, so three columns get a third
            // each; -2 is WRAP_CONTENT height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2);
            layoutParams.weight = 1.0f;
            wheelView.setLayoutParams(layoutParams);
            ((LinearLayout) findViewById(R.id.llWv)).addView(wheelView);
            this.wheelViews.add(wheelView);

            wheelView.setTextFormatter(new PlainTextAdapter());
            wheelView.setTextSize(18f);
            wheelView.setCurved(true);
            wheelView.setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
            wheelView.setNormalTextColor(getContext().getResources().getColor(R.color.fin_color_unselected_text_picker_auto));
            wheelView.setVisibleItems(7);
            wheelView.setShowDivider(true);
            wheelView.setDividerColorRes(R.color.fin_color_divider_picker_auto);
            wheelView.setDividerHeight(0.5f);
            wheelView.setLineSpacing(17f);

            wheelView.setData(levelModels);
            // The initial position is set before the listener is attached, so preselection does
            // not reach changeCallback.
            wheelView.setSelectedPosition(((Number) this.selectedPositions.get(index)).intValue());

            wheelView.setOnItemSelectedListener(new ColumnSelectionListener(index, this));

            index = i;
        }

        String title = this.title;
        // Shows the title row only for a non-null, non-empty title; null or "" hides llTitle.
        if (!(title != null && title.length() != 0 ? false : true)) {
            ((TextView) findViewById(R.id.tvTitle)).setText(this.title);
            LinearLayout llTitle = (LinearLayout) findViewById(R.id.llTitle);
            llTitle.setVisibility(View.VISIBLE);
        } else {
            LinearLayout llTitle = (LinearLayout) findViewById(R.id.llTitle);
            llTitle.setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // cancel() rather than dismiss() so the OnCancelListener runs cancelCallback.
                cancel();
            }
        });

        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                JSONArray selectedArray = new JSONArray();
                for (WheelView wheelView : wheelViews) {
                    // Hidden wheels are skipped, so array positions can fall behind column numbers
                    // once a wheel is not VISIBLE.
                    if (wheelView.getVisibility() == View.VISIBLE) {
                        selectedArray.put(wheelView.getSelectedPosition());
                    }
                }

                Function1<? super JSONArray, Unit> confirmCallback = MultiColumnPickerDialog.this.confirmCallback;
                if (confirmCallback != null) {
                    confirmCallback.invoke(selectedArray);
                }

                // dismiss() does not fire the cancel listener, so cancelCallback does not run
                // after a confirm.
                dismiss();
            }
        });

    }

    /**
     * 更新某列
     */
    public final void updateColumn(
        int column,
        int selectedPosition,
        @NotNull List<RegionNode> data
    ) {
        // Throws if column is outside the wheels built by initViews.
        final WheelView wheelView = (WheelView) this.wheelViews.get(column);

        OnItemSelectedListener onItemSelectedListener = wheelView.getOnItemSelectedListener();
        // The listener is detached while data and position change, so this programmatic update
        // does not call changeCallback again, which could re-enter updateColumn; the saved
        // listener, possibly null, is restored afterwards.
        wheelView.setOnItemSelectedListener(null);
        wheelView.setData(data);
        wheelView.setSelectedPosition(selectedPosition);
        wheelView.setOnItemSelectedListener(onItemSelectedListener);
    }
}
