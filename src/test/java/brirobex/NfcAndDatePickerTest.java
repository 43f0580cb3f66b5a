/*
 * Robolectric tests drive the NFC read screen and the NFC info-input screen's date pickers, with
 * the results of the flow observed through FaceSdkManager. setUp starts the manager for "zim-nfc"
 * with a callback that appends each reported code to results, so a test reads the whole sequence
 * of codes through results.toString(). The tag tests build a mock Tag with tag() and hand it to
 * NfcTagListener, then idle the main looper where the expected outcome needs posted work to run.
 * The picker tests open a DatePickerDialog by clicking a field, change the wheels, and read the
 * field's text back.
 */
package brirobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import app.bridge.platform.FaceSdkManager;

import com.dtf.face.network.ZimServer;
import com.dtf.face.nfc.ui.NfcInfoInputActivity;
import com.dtf.face.nfc.ui.NfcReadActivity;
import com.dtf.face.nfc.ui.widget.wheelpiker.WheelDatePicker;
import com.yhkj.ixy.R;

import datepicker.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NfcAndDatePickerTest {
    /**
     * Each value is passed as the single technology of a mock tag: ISO_DEP where the tests expect
     * the read to go on to a verify result, NFC_A where they expect the card to be turned away.
     */
    private static final int ISO_DEP = 3;
    private static final int NFC_A = 1;
    /**
     * Codes in the order the SDK reported them; one code prints as "[Z5120]", none leaves the list
     * empty.
     */
    private final List<String> results = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only the code is recorded; the result argument is dropped.
        FaceSdkManager.getInstance().start(app, "zim-nfc", (code, result) -> results.add(code));
    }

    /**
     * createMockTag is not public API, so it is called by reflection. The arrays line up one entry
     * per technology: one tech, one empty extras Bundle, the id bytes 1..4, and 0 as the service
     * handle.
     */
    private static Tag tag(int tech) {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {tech}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    /**
     * Registers zimId with ZimServer.initZim, and both callbacks ignore the answer. Only the
     * accepted-tag test does this first. The refused-card test uses an id never passed here, so
     * whether a zimId went through initZim is what separates the two expected outcomes.
     */
    private static void accept(String zimId) {
        Map<String, Object> request = new HashMap<>();
        request.put("zimId", zimId);
        request.put("metaInfo", "{}");
        ZimServer.initZim(request, new com.dtf.face.network.APICallback<String>() {
            public void onSuccess(String result) { }
            public void onError(String code, String message, String detail) { }
        });
    }

    @Test
    public void anEidTagIsReadVerifiedAndItsResultSentBack() {
        accept("zim-nfc");
        NfcReadActivity activity = Robolectric.buildActivity(NfcReadActivity.class).setup().get();
        // Before any tag, the view p() returns is expected to be visible.
        assertEquals(View.VISIBLE, activity.p().getVisibility());

        new NfcTagListener(activity).onTagDiscovered(tag(ISO_DEP));
        // Runs the work the read posted to the main looper, so the code is in results and finish()
        // has been called before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Z5120]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedCardIsReportedWithTheSubCode() {
        // Results is shared by every callback, so the single expected entry shows only one code
        // reported for the refused card.
        FaceSdkManager.getInstance().start(app, "zim-never-accepted", (code, result) -> results.add(code));
        NfcReadActivity activity = Robolectric.buildActivity(NfcReadActivity.class).setup().get();
        new NfcTagListener(activity).onTagDiscovered(tag(ISO_DEP));
        // No looper idle here: the test expects the refused verify code and its sub-code, joined
        // by '|', to be recorded synchronously inside onTagDiscovered.
        assertEquals("[VerifyError|VERIFY-FAIL]", results.toString());
    }

    @Test
    public void aCardThatIsNotAnEidFailsAndTheScreenGetsReadyAgain() {
        NfcReadActivity activity = Robolectric.buildActivity(NfcReadActivity.class).setup().get();
        // k0 is disabled first, so that the later isEnabled check can only pass if the failure
        // path turns it back on.
        activity.k0.setEnabled(false);
        new NfcTagListener(activity).onTagDiscovered(tag(NFC_A));
        assertEquals(3, activity.p().status);

        // Advancing the clock by 2 s runs the delayed tasks the failure posted. After that p()'s
        // view is expected to be invisible, k0 enabled again, and no code sent to the SDK for a
        // non-eID card.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, activity.p().getVisibility());
        assertTrue(activity.k0.isEnabled());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aLostCardEndsTheManualScreenAndFailsTheAutoOne() {
        // The "mode" extra set to "manual" selects the manual screen; the auto one below is opened
        // with no extra.
        NfcReadActivity manual = Robolectric.buildActivity(NfcReadActivity.class,
                new android.content.Intent(app, NfcReadActivity.class).putExtra("mode", "manual")).setup().get();
        manual.p().setVisibility(View.VISIBLE);
        // The same error code gives different outcomes per mode: the manual activity only
        // finishes, while the auto one reports Z3005 to the SDK.
        new NfcErrorRunnable(manual, false, -53001).run();
        assertTrue(manual.isFinishing());

        NfcReadActivity auto = Robolectric.buildActivity(NfcReadActivity.class).setup().get();
        new NfcErrorRunnable(auto, false, -53001).run();
        assertEquals("[Z3005]", results.toString());
    }

    /**
     * start selects which field is clicked, m() when true and q() when false. The dialog the click
     * opened is then taken as the latest shown one.
     */
    private DatePickerDialog openPicker(NfcInfoInputActivity activity, boolean start) {
        (start ? activity.m() : activity.q()).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void thePickerOpensOnTheFieldsDateAndAPickIsWrittenBack() {
        NfcInfoInputActivity activity = Robolectric.buildActivity(NfcInfoInputActivity.class).setup().get();
        // The field's yyyy-MM-dd text seeds the wheels. "2031-02-09" gives year 2031, month 2 and
        // day 9, with the month 1-based unlike Calendar.MONTH.
        activity.q().setText("2031-02-09");

        DatePickerDialog dialog = openPicker(activity, false);
        WheelDatePicker picker = dialog.getDatePicker();
        assertEquals(2031, picker.getCurrentYear());
        assertEquals(2, picker.getCurrentMonth());
        assertEquals(9, picker.getCurrentDay());

        // Only year and month change, so the day kept from the field gives "2035-07-09" once the
        // pick is confirmed.
        picker.setSelectedYear(2035);
        picker.setSelectedMonth(7);
        dialog.findViewById(R.id.fl_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2035-07-09", activity.q().getText().toString());

        // Cancel must leave the text from the previous confirmed pick untouched.
        openPicker(activity, false).findViewById(R.id.fl_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2035-07-09", activity.q().getText().toString());
    }

    @Test
    public void aStartDateAfterTodayIsRefusedAndDatesOutOfOrderRaiseTheAlert() {
        NfcInfoInputActivity activity = Robolectric.buildActivity(NfcInfoInputActivity.class).setup().get();
        DatePickerDialog dialog = openPicker(activity, true);
        WheelDatePicker picker = dialog.getDatePicker();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The start-date year wheel stops at the current year.
        assertEquals(year, picker.year.getMaxValue());
        picker.setSelectedYear(year);
        picker.setSelectedMonth(12);
        picker.setSelectedDay(31);
        // Dec 31 of this year is after today on every day except Dec 31 itself, so on that day the
        // refusal check is skipped.
        if (Calendar.getInstance().get(Calendar.MONTH) != Calendar.DECEMBER || Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != 31) {
            dialog.findViewById(R.id.fl_sure).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The refused pick writes nothing, and the start field stays empty.
            assertEquals("", activity.m().getText().toString());
        }

        // The start date is after the end date (2030 against 2020), and l() is called directly to
        // run the check. The test expects g0 shown and the next button disabled, then g0 hidden
        // once its confirm button is clicked.
        activity.m().setText("2030-01-01");
        activity.q().setText("2020-01-01");
        activity.l();
        assertEquals(View.VISIBLE, activity.g0.getVisibility());
        assertTrue(!activity.findViewById(R.id.nfc_info_next).isEnabled());
        activity.g0.confirm.performClick();
        assertEquals(View.INVISIBLE, activity.g0.getVisibility());
    }
}
