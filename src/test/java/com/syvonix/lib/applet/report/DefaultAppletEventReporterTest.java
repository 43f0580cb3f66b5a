/*
 * Opens applets in FinAppHomeActivity, feeds events to DefaultAppletEventReporter, and checks what
 * reaches the main recorder's callbacks. Events of an open release applet arrive with the applet's
 * id, version and timestamp in their JSON payload; those of a trial applet, or of an applet that
 * is not open, do not arrive. setUp binds the AIDL service and registers a callback that collects
 * only this test's events, and each test ends by waiting for its launches to finish.
 */
package com.syvonix.lib.applet.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.ReportEvent;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.LaunchEnd;
import com.syvonix.lib.applet.modules.common.EventRecordersKt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An applet process's report events, handed over the AIDL service to the main process's recorder. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppletEventReporterTest {

    /**
     * This test's own store address: an applet opened by an earlier test may still report (its
     * launch's failed store request, as access_exception) under that test's address.
     */
    private final String api = "http://127.0.0.1:1/reporter-test-" + UUID.randomUUID();
    /**
     * Event types the callback keeps; any other events the launches report are ignored.
     */
    private static final List<String> KINDS = List.of("applet_share", "page_show");
    /**
     * Filled by the callback in the order the recorder hands events over.
     */
    private final List<ReportEvent> recorded = new ArrayList<>();
    /**
     * Every activity opened, so awaitLaunches can wait for each launch.
     */
    private final List<FinAppHomeActivity> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Binds the AIDL service over which the reporter hands events to the main process, before
        // any event is sent.
        ApiTestSupport.bindAidlService();
        // The main process's recorder: the events it is handed reach its callbacks.
        EventRecordersKt.getEventRecorder().registerCallback(new EventRecorder.ReportEventCallback() {
            @Override
            public boolean acceptsEvent(ReportEvent event) {
                // what the reporter hands over (share and page events) of this test's applets
                if (event.getApiUrl().equals(api) && KINDS.contains(event.getEventType())) recorded.add(event);
                // The callback only collects events; the send, store and handle methods below do
                // nothing.
                return false;
            }

            @Override
            public void sendEvent(ReportEvent event, Function1<? super Boolean, Unit> onResult) {
            }

            @Override
            public void storeEvent(ReportEvent event) {
            }

            @Override
            public void handleEvent(ReportEvent event, Function1<? super Boolean, Unit> onResult) {
            }
        });
    }

    /**
     * Waiting for each launch to end keeps a launch that is still running from reporting into a
     * later test.
     */
    @After
    public void awaitLaunches() throws InterruptedException {
        for (FinAppHomeActivity activity : opened) {
            LaunchEnd.await(activity.getAppletContainer());
        }
    }

    private void open(String appId, String appType) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppVersion("2.1.0");
        info.setAppType(appType);
        info.setFrameworkVersion("1.0.0");
        // The store's API addresses are this test's own, so the callback can pick out its events
        // by getApiUrl.
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", api, api, "/api/v1/mop/", "", "SM"));
        Intent intent = ApiTestSupport.homeIntent(info);
        opened.add(Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().start().get());
        // Runs the launch's queued main-looper work before any event is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReleaseAppletsEventReachesTheMainRecorderWithItsInfoFilledIn() {
        open("rep-app", "release");
        // The event is passed with an empty version, yet the payload below carries 2.1.0, the open
        // applet's version.
        new DefaultAppletEventReporter().insertEvent("rep-app", "", -1, false, "", "", "", 1234L, 1);
        // The recorder's callback is checked only after pending main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorded.size());
        assertEquals("applet_share", recorded.get(0).getEventType());
        JsonObject event = new Gson().fromJson(recorded.get(0).getPayload(), JsonObject.class);
        assertEquals("rep-app", event.get("applet_id").getAsString());
        assertEquals("2.1.0", event.get("applet_ver").getAsString());
        assertEquals(1234L, event.get("timestamp").getAsLong());

        // the page events go under their own kinds
        new DefaultAppletEventReporter().insertFullEvent("rep-app", "3.0.0", 2, false, "", "", "", "p1", "pages/a", 99L, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("page_show", recorded.get(1).getEventType());
        // A version given in the call is kept: the payload carries 3.0.0, not the 2.1.0 the applet
        // opened with.
        assertEquals("3.0.0", new Gson().fromJson(recorded.get(1).getPayload(), JsonObject.class).get("applet_ver").getAsString());
    }

    @Test
    public void eventsOfATrialAppletOrOfNoOpenAppletAreDropped() {
        open("trial-app", "trial");
        new DefaultAppletEventReporter().insertEvent("trial-app", "", -1, false, "", "", "", 1L, 1);
        // No applet with this id was opened, so its event is dropped too.
        new DefaultAppletEventReporter().insertEvent("closed-app", "", -1, false, "", "", "", 1L, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorded.isEmpty());
    }
}
