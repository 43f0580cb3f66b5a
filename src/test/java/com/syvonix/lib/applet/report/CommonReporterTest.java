/*
 * Checks that CommonReporter.scheduleReport adds no main-looper task when the stored time of the
 * last report is recent.
 */
package com.syvonix.lib.applet.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The weekly report goes to a host written (encoded) in the code: within the week nothing is scheduled. */
@RunWith(RobolectricTestRunner.class)
public class CommonReporterTest {

    @Test
    public void aReportWithinTheWeekIsNotScheduled() {
        Application app = RuntimeEnvironment.getApplication();
        // A last-report time one minute old, committed synchronously so the reporter reads it at
        // once.
        app.getSharedPreferences("fin_applet_persistent_values", 0).edit()
                .putLong("lastCommonReportTime", System.currentTimeMillis() - 60_000L).commit();
        // Pending main-looper work runs first, so any change in the next scheduled time can only
        // come from scheduleReport.
        shadowOf(Looper.getMainLooper()).idle();
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        new CommonReporter(app).scheduleReport();
        assertEquals(next, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
