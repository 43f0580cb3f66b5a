/*
 * Robolectric tests of the NFC read screen's read (k0) and back (l0) buttons, each opening the
 * screen in manual mode with a timeout extra in seconds. nfc() sets the shadow system's NFC state
 * before the screen opens, so the read button sees it when clicked. @Config pins the "en" locale
 * so the asserted prompt and status texts come from the English resources. The timeout test waits
 * on real and fake time together until the status reaches 4.
 */
package brirobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import com.dtf.face.nfc.ui.NfcReadActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The NFC read screen's read and back buttons, as the screen wires them (NfcReadClickListener). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class NfcReadButtonTest {
    /**
     * FEATURE_NFC is always declared so getDefaultAdapter yields an adapter whose shadow can be
     * set; only its enabled flag differs between tests.
     */
    private static void nfc(boolean enabled) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
    }

    private NfcReadActivity open(int timeoutSeconds) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcReadActivity.class)
                .putExtra("mode", "manual").putExtra("timeout", timeoutSeconds);
        return Robolectric.buildActivity(NfcReadActivity.class, intent).setup().get();
    }

    @Test
    public void theReadButtonWaitsForACardThenTimesOut() throws Exception {
        nfc(true);
        NfcReadActivity activity = open(1);
        // With NFC on, a click is expected to show p()'s view at status 1 and leave j0 gone.
        activity.k0.performClick();
        assertEquals(View.VISIBLE, activity.p().getVisibility());
        assertEquals(1, activity.p().status);
        assertEquals(View.GONE, activity.j0.getVisibility());

        // The loop runs for at most 5 s of real time and stops early once status is 4. Each pass
        // advances the looper 500 ms of fake time, then sleeps 50 ms of real time and idles again,
        // so work that finishes off the main thread and posts back gets run. With the 1 s timeout
        // set above, this should be reached within a few passes.
        long end = System.currentTimeMillis() + 5000;
        while (activity.p().status != 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, activity.p().status);
        assertEquals("Reading timed out", activity.p().text.getText().toString());
        // After the timeout the read button is expected to be usable again.
        assertTrue(activity.k0.isEnabled());
    }

    @Test
    public void nfcSwitchedOffShowsThePromptAndDisablesBothButtons() {
        nfc(false);
        NfcReadActivity activity = open(30);
        activity.k0.performClick();
        // With NFC off, the click is expected to show the j0 prompt instead of starting a read,
        // disable both buttons and leave p()'s view gone.
        assertEquals(View.VISIBLE, activity.j0.getVisibility());
        assertEquals("Turn on NFC and try again", activity.j0.message.getText().toString());
        assertFalse(activity.k0.isEnabled());
        assertFalse(activity.l0.isEnabled());
        assertEquals(View.GONE, activity.p().getVisibility());
    }

    @Test
    public void theBackButtonLeavesTheScreen() {
        NfcReadActivity activity = open(30);
        activity.l0.performClick();
        assertTrue(activity.isFinishing());
    }
}
