/*
 * Shows one wheel over a flat list of RegionNode items and reports the chosen index. The
 * constructor stores the list, the starting index, the title and two callbacks. initViews formats
 * the wheel with a PlainTextAdapter, sets the title and buttons, and applies selectedIndex as its
 * last step. Confirm passes the wheel's selected position to confirmCallback and dismisses.
 * Cancellation reaches cancelCallback through the dialog's cancel listener.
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
import com.syvonix.lib.applet.picker.adapter.PlainTextAdapter;
import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

public final class SinglePickerDialog extends BaseDialog {

    /**
     * Wheel data; the position returned on confirm indexes into this list.
     */
    private final List<RegionNode> levelModelList;
    /**
     * Applied with setSelectedPosition only at the end of initViews, after setData has loaded the
     * list.
     */
    private final int selectedIndex;
    private final String title;
    private final Function0<Unit> cancelCallback;
    /**
     * Gets a position, not an item, so the caller looks the item up in its own list.
     */
    private final Function1<? super Integer, Unit> confirmCallback;

    public SinglePickerDialog(
            @NotNull Context context,
            @NotNull List<RegionNode> levelModelList,
            int selectedIndex,
            @Nullable String title,
            @Nullable Function0<Unit> cancelCallback,
            @Nullable Function1<? super Integer, Unit> confirmCallback
    ) {
        super(context);

        this.levelModelList = levelModelList;
        this.selectedIndex = selectedIndex;
        this.title = title;
        this.cancelCallback = cancelCallback;
        this.confirmCallback = confirmCallback;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fin_applet_normal_picker_dialog;
    }

    @Override
    public void initViews() {
        // The Cancel button's cancel() fires this listener, whereas Confirm's dismiss() does not,
        // so cancelCallback never follows a confirm.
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
        ((WheelView) findViewById(R.id.wv)).setAutoFitTextSize(true);
        ((WheelView) findViewById(R.id.wv)).setTextFormatter(new PlainTextAdapter());
        ((WheelView) findViewById(R.id.wv)).setData(levelModelList);
        ((WheelView) findViewById(R.id.wv)).setTextSize(18.0F);
        ((WheelView) findViewById(R.id.wv)).setCurved(true);
        ((WheelView) findViewById(R.id.wv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((WheelView) findViewById(R.id.wv)).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto);
        ((WheelView) findViewById(R.id.wv)).setVisibleItems(7);
        ((WheelView) findViewById(R.id.wv)).setShowDivider(true);
        ((WheelView) findViewById(R.id.wv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((WheelView) findViewById(R.id.wv)).setDividerHeight(0.5f);
        ((WheelView) findViewById(R.id.wv)).setLineSpacing(17.0F);
        String titleText = title;
        // The title row shows only for a non-null, non-empty title and is otherwise GONE.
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
                Function1<? super Integer, Unit> confirm = confirmCallback;
                if (confirm != null) {
                    // The int position is boxed to Integer for the Kotlin Function1.
                    confirm.invoke(((WheelView) findViewById(R.id.wv)).getSelectedPosition());
                }
                // Closes the dialog even without a confirmCallback.
                dismiss();
            }
        });
        ((WheelView) findViewById(R.id.wv)).setSelectedPosition(selectedIndex);
    }
}
