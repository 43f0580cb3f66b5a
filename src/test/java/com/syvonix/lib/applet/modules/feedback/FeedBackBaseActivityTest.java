/*
 * Checks the shared list of open feedback screens kept on FeedBackBaseActivity's companion, using
 * an empty subclass. Creating two screens adds two entries, finishAll marks both as finishing, and
 * destroying them leaves the list empty.
 */
package com.syvonix.lib.applet.modules.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The feedback flow's screens are held from creation to destruction, and finishAll closes them all. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackBaseActivityTest {

    /**
     * Empty subclass that gives Robolectric a concrete activity class to build. All of its
     * behaviour comes from FeedBackBaseActivity.
     */
    public static class Screen extends FeedBackBaseActivity {
    }

    @Test
    public void finishAllClosesEveryOpenFeedbackScreen() {
        // The companion list is static and outlives a single test. It is finished and cleared
        // first so the size check counts only the two screens built here.
        FeedBackBaseActivity.Companion.finishAll();
        FeedBackBaseActivity.Companion.getActivities().clear();
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).create();
        ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).create();
        assertEquals(2, FeedBackBaseActivity.Companion.getActivities().size());

        FeedBackBaseActivity.Companion.finishAll();

        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
        // Emptiness is asserted only after destroy, the end of the lifetime the list tracks.
        first.destroy();
        second.destroy();
        assertEquals(0, FeedBackBaseActivity.Companion.getActivities().size());
    }
}
