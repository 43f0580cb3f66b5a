/*
 * Opens each SDK picker dialog directly on a Robolectric activity, moves its wheels and clicks its
 * confirm or cancel button, then checks what came back through the Kotlin callbacks. Confirm
 * callbacks append to the shared picked list, and every dialog receives cancel(), which sets
 * cancelled. setUp installs a fresh FinAppConfig in FinAppEnv before each activity is built. The
 * date and time dialogs take their initial selection as labels that carry the unit suffix, yet
 * they return bare numbers; the single, multi-column and region dialogs work in positions.
 */
package com.syvonix.lib.applet.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.picker.DateUtils;
import com.syvonix.lib.applet.picker.TimeUtils;
import com.syvonix.lib.applet.region.RegionModel;
import com.syvonix.lib.applet.region.RegionNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's pickers, opened as PickerHelper opens them: what is picked, or a cancel, comes back. */
@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {
    private Activity activity;
    /**
     * Shared by all confirm callbacks; a test that confirms twice clears it between the two.
     */
    private final List<Object> picked = new ArrayList<>();
    private boolean cancelled;

    @Before
    public void setUp() {
        FinAppEnv.INSTANCE.setFinAppConfig(new FinAppConfig());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Unit suffixes come from string resources, so initial labels are built the same way the year,
     * hour and other lists label their items.
     */
    private String s(int id) {
        return activity.getString(id);
    }

    /**
     * The Kotlin callback expects a () -> Unit, so Unit.INSTANCE is returned explicitly.
     */
    private Unit cancel() {
        cancelled = true;
        return Unit.INSTANCE;
    }

    private static List<RegionNode> nodes(String... names) {
        List<RegionNode> list = new ArrayList<>();
        // Each node is a leaf with an empty child list, enough for one wheel column.
        for (String name : names) list.add(new RegionNode(name, new ArrayList<>(), -1, -1));
        return list;
    }

    @Test
    public void datePickerReturnsTheDateAndKeepsItInsideTheRange() {
        // The selectable range runs from 2020-03-15 to 2021-02-10.
        List<RegionNode> years = DateUtils.buildYearList(activity, 2020, 3, 15, 2021, 2, 10);
        // The initial date 2020-04-20 lies inside the range, so confirming without moving returns
        // it, stripped of the suffixes.
        DateTimePickerDialog dialog = new DateTimePickerDialog(activity, years,
                new Triple<>("2020" + s(R.string.fin_time_picker_year), "4" + s(R.string.fin_time_picker_month),
                        "20" + s(R.string.fin_time_picker_day)),
                "day", "Birthday", this::cancel, (y, m, d) -> {
                    picked.addAll(Arrays.asList(y, m, d));
                    return Unit.INSTANCE;
                });
        dialog.show();
        LinkagePickerView lpv = dialog.findViewById(R.id.lpv);
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Arrays.asList("2020", "4", "20"), picked);
        assertFalse(dialog.isShowing());

        // January 2020 lies before the range's start: the month wheel stays on March.
        dialog.show();
        lpv.getLinkage2WheelView().setSelectedPosition(0);
        picked.clear();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The second value is the month; the clamp keeps it at 3 rather than the 1 the wheel was
        // set to.
        assertEquals("3", picked.get(1));
        assertFalse(cancelled);
    }

    @Test
    public void cancelReturnsACancelAndNoValue() {
        // The year list covers all of 2020, so the single year is the only choice on the year
        // wheel.
        List<RegionNode> years = DateUtils.buildYearList(activity, 2020, 1, 1, 2020, 12, 31);
        DateTimePickerDialog dialog = new DateTimePickerDialog(activity, years,
                new Triple<>("2020", "1", "1"), "year", "", this::cancel, (y, m, d) -> {
                    picked.add(y);
                    return Unit.INSTANCE;
                });
        dialog.show();
        // "year" shows the year wheel alone; an empty title hides the title row
        LinkagePickerView lpv = dialog.findViewById(R.id.lpv);
        assertEquals(android.view.View.GONE, lpv.getLinkage2WheelView().getVisibility());
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.llTitle).getVisibility());
        // Draining the main looper runs anything the click posted before the flags are checked.
        dialog.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled);
        // A cancel delivers no value through the confirm callback.
        assertTrue(picked.isEmpty());
    }

    @Test
    public void timePickerReturnsHourAndMinute() {
        // Hours run from 9:30 to 11:15, and the initial 10:45 falls inside that range.
        List<RegionNode> hours = TimeUtils.buildHourList(activity, 9, 30, 11, 15);
        String hour = s(R.string.fin_time_picker_hour);
        String minute = s(R.string.fin_time_picker_minute);
        DateTimePickerDialog2 dialog = new DateTimePickerDialog2(activity, hours,
                new Pair<>("10" + hour, "45" + minute), "Time", this::cancel, (h, m) -> {
                    picked.addAll(Arrays.asList(h, m));
                    return Unit.INSTANCE;
                });
        dialog.show();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Hour and minute come back as bare numbers, without the unit labels.
        assertEquals(Arrays.asList("10", "45"), picked);
    }

    @Test
    public void singlePickerReturnsTheIndex() {
        // The wheel starts on index 1 ("b") and is then moved to 2; the callback receives the
        // index, not the text "c".
        SinglePickerDialog dialog = new SinglePickerDialog(activity, nodes("a", "b", "c"), 1, "One",
                this::cancel, index -> {
                    picked.add(index);
                    return Unit.INSTANCE;
                });
        dialog.show();
        WheelView wv = dialog.findViewById(R.id.wv);
        wv.setSelectedPosition(2);
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Arrays.<Object>asList(2), picked);
    }

    @Test
    public void multiColumnPickerReportsChangesAndReturnsEachColumn() {
        // Two columns give two wheels; the first of the initial selections puts the first wheel on
        // "b".
        List<List<RegionNode>> columns = Arrays.asList(nodes("a", "b", "c"), nodes("x", "y"));
        List<int[]> changes = new ArrayList<>();
        MultiColumnPickerDialog dialog = new MultiColumnPickerDialog(activity, columns, Arrays.asList(1, 0, 0), "Two",
                (column, position) -> {
                    changes.add(new int[]{column, position});
                    return Unit.INSTANCE;
                }, this::cancel, array -> {
                    picked.add(array.toString());
                    return Unit.INSTANCE;
                });
        dialog.show();
        LinearLayout llWv = dialog.findViewById(R.id.llWv);
        assertEquals(2, llWv.getChildCount());
        ((WheelView) llWv.getChildAt(0)).setSelectedPosition(2);
        // Moving the first wheel to "c" reports exactly one change, as column 0, position 2.
        assertEquals(1, changes.size());
        assertEquals(0, changes.get(0)[0]);
        assertEquals(2, changes.get(0)[1]);
        // The page replaces the second column: no change is reported for it
        dialog.updateColumn(1, 1, nodes("p", "q", "r"));
        assertEquals(1, changes.size());
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The result is a JSON array with one selected index per column: [2,1].
        assertEquals(new JSONArray().put(2).put(1).toString(), picked.get(0));
    }

    @Test
    public void regionPickerFollowsTheProvinceAndReturnsPositions() {
        // Two provinces, each with two cities, each with two areas; names are built from their
        // parents, for example P1C0A1.
        List<RegionModel> regions = new ArrayList<>();
        for (String p : new String[]{"P0", "P1"}) {
            List<RegionModel.City> cities = new ArrayList<>();
            for (String c : new String[]{p + "C0", p + "C1"}) {
                cities.add(new RegionModel.City(c, "", "", new ArrayList<>(Arrays.asList(
                        new RegionModel.City.Area(c + "A0", "", ""), new RegionModel.City.Area(c + "A1", "", "")))));
            }
            regions.add(new RegionModel(p, "", "", cities));
        }
        // The initial positions (1, 1, 0) select P1, then P1C1, then P1C1A0.
        RegionPickerDialog dialog = new RegionPickerDialog(activity, "region", regions, new Triple<>(1, 1, 0), "Where",
                this::cancel, (a, b, c) -> {
                    picked.addAll(Arrays.asList(a, b, c));
                    return Unit.INSTANCE;
                });
        dialog.show();
        LinkagePickerView lpv = dialog.findViewById(R.id.lpv);
        // The city wheel lists P1's cities, so position 1 is P1C1 rather than P0C1.
        assertEquals("P1C1", ((RegionModel.City) lpv.getLinkage2SelectedItem()).getName());
        lpv.getLinkage3WheelView().setSelectedPosition(1);
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Moving the area wheel to 1 returns positions (1, 1, 1), not names.
        assertEquals(Arrays.<Object>asList(1, 1, 1), picked);
    }
}
