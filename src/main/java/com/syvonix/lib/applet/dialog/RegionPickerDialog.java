/*
 * Shows a linked picker of up to three wheels over a RegionModel tree and reports the chosen
 * positions, not the items. The constructor only stores its arguments, and initViews sets up the
 * LinkagePickerView with a LinkageAdapter. The level string then decides how many wheels stay
 * visible, after which the title and buttons are set up. The starting positions from the Triple
 * are applied last. Confirm hands all three wheel positions to confirmCallback and dismisses.
 * Cancelling by the button or otherwise reaches cancelCallback through the dialog's cancel
 * listener.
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
import com.syvonix.lib.applet.modules.ui.picker.adapter.LinkageAdapter;
import com.syvonix.lib.applet.picker.adapter.NestedItemAdapter;
import com.syvonix.lib.applet.region.RegionModel;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Triple;
import kotlin.Unit;

public final class RegionPickerDialog extends BaseDialog {

    /**
     * Controls only wheel visibility: "province" shows the first wheel, "city" the first two, and
     * any other value all three. It does not change the data or the values reported on confirm.
     */
    private final String level;
    private final List<RegionModel> levelModelList;
    /**
     * Raw Triple whose three values are read as Number and narrowed with intValue(), so each must
     * be a Number or the final setSelectedPositions call throws ClassCastException.
     */
    private final Triple selectedPosition;
    private final String title;
    private final Function0<Unit> cancelCallback;
    /**
     * Receives the first, second and third wheel positions in that order.
     */
    private final Function3<? super Integer, ? super Integer, ? super Integer, Unit> confirmCallback;

    public RegionPickerDialog(
            @NotNull Context context,
            @NotNull String level,
            @NotNull List<RegionModel> levelModelList,
            @NotNull Triple selectedItemPosition,
            @Nullable String title,
            @Nullable Function0<Unit> cancelCallback,
            @Nullable Function3<? super Integer, ? super Integer, ? super Integer, Unit> confirmCallback
    ) {
        super(context);

        this.level = level;
        this.levelModelList = levelModelList;
        this.selectedPosition = selectedItemPosition;
        this.title = title;
        this.cancelCallback = cancelCallback;
        this.confirmCallback = confirmCallback;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fin_applet_region_picker_dialog;
    }

    @Override
    public void initViews() {
        // Dialog.cancel() from the Cancel button fires this listener, while confirm uses
        // dismiss(), which does not, so cancelCallback and confirmCallback never both run for one
        // showing.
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
        ((LinkagePickerView) findViewById(R.id.lpv)).setAutoFitTextSize(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextFormatter(new NestedItemAdapter());
        ((LinkagePickerView) findViewById(R.id.lpv)).setData(levelModelList, new LinkageAdapter());
        ((LinkagePickerView) findViewById(R.id.lpv)).setVisibleItems(7);
        // Only the wheels needed for the requested level are shown
        String levelName = level;
        // The switch picks a branch by hashCode and then checks the exact string with equals,
        // because different strings can share a hash code. A hash match that fails equals takes
        // the all-visible else branch.
        switch (levelName.hashCode()) {
            // For "city" the third wheel is GONE while the first two stay visible.
            case 3053931:
                if (levelName.equals("city")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.GONE);
                } else {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                }
                break;
            // For "province" only the first wheel remains visible.
            case -987485392:
                if (levelName.equals("province")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.GONE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.GONE);
                } else {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                }
                break;
            // Any unmatched level, including an empty string, shows all three wheels.
            default:
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
        }
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextSize(18.0F);
        ((LinkagePickerView) findViewById(R.id.lpv)).setCurved(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setShowDivider(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerHeight(0.5f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setLineSpacing(17.0F);
        String title = this.title;
        // A null or empty title hides the llTitle row rather than showing an empty header.
        if ((title != null && title.length() != 0)) {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText(this.title);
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
                // Positions are read from all three wheels even when some are GONE. With level
                // "province", the callback still receives the hidden second and third wheels'
                // positions.
                Function3<? super Integer, ? super Integer, ? super Integer, Unit> confirm = confirmCallback;
                if (confirm != null) {
                    confirm.invoke(((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().getSelectedPosition(), ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().getSelectedPosition(), ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().getSelectedPosition());
                }
                // Called even when confirmCallback is null, so Confirm always closes the dialog
                // without running cancelCallback.
                dismiss();
            }
        });
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedPositions(((Number) selectedPosition.getFirst()).intValue(), ((Number) selectedPosition.getSecond()).intValue(), ((Number) selectedPosition.getThird()).intValue());
    }
}
