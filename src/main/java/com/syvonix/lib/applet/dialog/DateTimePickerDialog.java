/*
 * Shows a linked picker with up to three wheels built from a RegionNode tree, showing one, two or
 * three wheels depending on pickerType, and preselects the given triple. Cancellation, whether
 * from the Cancel button or from the system such as the back key, goes through the dialog cancel
 * path, which runs cancelCallback. Confirm reads the three selected names, strips the localized
 * unit words, hands them to confirmCallback and dismisses without running cancelCallback. All
 * wiring happens in initViews, which ends by attaching LinkageSelectionListener so later scrolls
 * narrow the dependent wheels.
 */
package com.syvonix.lib.applet.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView;
import com.syvonix.lib.applet.modules.ui.picker.adapter.DefaultAdapter;
import com.syvonix.lib.applet.picker.DateUtils;
import com.syvonix.lib.applet.picker.adapter.LocalizedTextAdapter;
import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import kotlin.jvm.functions.Function3;

import java.util.List;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DateTimePickerDialog extends BaseDialog {

    /**
     * Used for the localized text formatter and to localize the initial selection.
     */
    private final Activity activity;

    /**
     * Wheel data handed to the picker's setData with a DefaultAdapter; selections are read back as
     * RegionNode, whose names become the returned strings.
     */
    private final List<RegionNode> levelModelList;

    /**
     * Initial first, second and third values before localization; each is passed through
     * DateUtils.localizeDate so it matches a wheel item name.
     */
    private final Triple<String, String, String> selectedItem;

    /**
     * Chooses the visible wheels: "year" shows only the first, "month" shows the first two, and
     * any other value shows all three.
     */
    private final String pickerType;

    private final String title;

    /**
     * Optional; run from the cancel listener only, never on confirm.
     */
    private final Function0<Unit> cancelCallback;

    /**
     * Optional; receives the three selected names with their unit words removed.
     */
    private final Function3<? super String, ? super String, ? super String, Unit> confirmCallback;

    public DateTimePickerDialog(
        @NotNull Activity activity,
        @NotNull List<RegionNode> levelModelList,
        @NotNull Triple<String, String, String> selectedItem,
        @NotNull String fields,
        @Nullable String title,
        @Nullable Function0<Unit> cancelCallback,
        @Nullable Function3<? super String, ? super String, ? super String, Unit> confirmCallback
    ) {
        super(activity);

        this.activity = activity;
        this.levelModelList = levelModelList;
        this.selectedItem = selectedItem;
        this.pickerType = fields;
        this.title = title;
        this.cancelCallback = cancelCallback;
        this.confirmCallback = confirmCallback;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fin_applet_datetime_picker_dialog;
    }

    /**
     * Order at the end matters: setData runs before setSelectedItems so the items to select are
     * already loaded, and the linkage listener is attached last.
     */
    @Override
    public void initViews() {
        // Dialog.cancel() fires this listener whether the Cancel button or the system triggers it;
        // dismiss() does not, so confirming never runs cancelCallback.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Function0<Unit> cancelCallback = DateTimePickerDialog.this.cancelCallback;
                if (cancelCallback != null) {
                    cancelCallback.invoke();
                }
            }
        });

        ((OrientationListenLayout) findViewById(R.id.root))
                .setOnOrientationChangedListener(this);

        ((LinkagePickerView) findViewById(R.id.lpv)).setResetSelectedPosition(false);
        ((LinkagePickerView) findViewById(R.id.lpv)).setAutoFitTextSize(true);

        String type = pickerType;
        // Hash codes are compared first and equals then confirms the match, so a different string
        // sharing a hash lands in the else branch and gets all three wheels, just like the
        // default.
        switch(type.hashCode()) {
            // For "year" the second and third wheels are GONE, and LinkageSelectionListener skips
            // them because it checks visibility.
            case 3704893:
                if (type.equals("year")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.GONE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.GONE);
                } else {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                }
                break;
            case 104080000:
                // For "month" the first two wheels show and the third is GONE.
                if (type.equals("month")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.GONE);
                } else {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                }
                break;
            // Every other pickerType shows all three wheels.
            default:
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
        }

        ((LinkagePickerView) findViewById(R.id.lpv)).setTextFormatter(new LocalizedTextAdapter(activity));
        ((LinkagePickerView) findViewById(R.id.lpv)).setData(levelModelList, new DefaultAdapter());
        ((LinkagePickerView) findViewById(R.id.lpv)).setVisibleItems(7);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextSize(18f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setCurved(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setShowDivider(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerHeight(0.5f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setLineSpacing(17f);

        String title = this.title;
        // True only when title is non-null and non-empty; a null or "" title hides the whole
        // llTitle row rather than showing an empty heading.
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
                // Uses cancel() rather than dismiss() so the OnCancelListener above runs
                // cancelCallback.
                cancel();
            }
        });

        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Fallbacks for a wheel with no selected item or a null name; they contain no unit
                // word, so the replace below leaves them unchanged.
                String year = "0000";
                RegionNode linkage1SelectedItem = (RegionNode) ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1SelectedItem();
                if (linkage1SelectedItem != null) {
                    String name = linkage1SelectedItem.getName();
                    if (name != null) {
                        year = name;
                    }
                }

                String month = "00";
                RegionNode linkage2SelectedItem = (RegionNode) ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2SelectedItem();
                if (linkage2SelectedItem != null) {
                    String name = linkage2SelectedItem.getName();
                    if (name != null) {
                        month = name;
                    }
                }

                String day = "00";
                RegionNode linkage3SelectedItem = (RegionNode) ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3SelectedItem();
                if (linkage3SelectedItem != null) {
                    String name = linkage3SelectedItem.getName();
                    if (name != null) {
                        day = name;
                    }
                }

                Function3<? super String, ? super String, ? super String, Unit> confirmCallback = DateTimePickerDialog.this.confirmCallback;
                // replace removes every case-sensitive occurrence of the unit word, so an item
                // named "7" followed by the month unit comes back as "7".
                if (confirmCallback != null) {
                    // Strip the localized unit suffixes before handing the values back
                    confirmCallback.invoke(
                            StringsKt.replace(year, DateTimePickerDialog.this.getContext().getString(R.string.fin_time_picker_year), "", false),
                            StringsKt.replace(month, DateTimePickerDialog.this.getContext().getString(R.string.fin_time_picker_month), "", false),
                            StringsKt.replace(day, DateTimePickerDialog.this.getContext().getString(R.string.fin_time_picker_day), "", false)
                    );
                }

                // Closes without firing the cancel listener, so only confirmCallback has run on
                // this path.
                dismiss();
            }
        });

        // From this point on, scrolling a parent wheel narrows the range of its visible children
        // through LinkageSelectionListener.
        LinkagePickerView lpv = (LinkagePickerView) findViewById(R.id.lpv);
                // Initial values are localized so they match the wheel item names, which carry the unit
        // suffixes that confirm strips. The linkage listener is set afterwards, so this initial selection
        // does not pass through it.
        lpv.setSelectedItems(
            DateUtils.localizeDate(activity, selectedItem.getFirst()),
            DateUtils.localizeDate(activity, selectedItem.getSecond()),
            DateUtils.localizeDate(activity, selectedItem.getThird()),
            true
        );
        ((LinkagePickerView) findViewById(R.id.lpv)).setOnLinkageSelectedListener(new LinkageSelectionListener());
    }
}
