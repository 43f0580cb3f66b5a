/*
 * Drives LocationController under Robolectric and records what its callback reports. The callback
 * appends each start, latitude and failure to one shared events list, so a single List.of
 * comparison checks both their order and their kind. fix() pushes one simulated network-provider
 * location through the shadow LocationManager and delivers it on the main looper.
 * locationServiceStarts() empties the shadow application's queue of started services, so each call
 * counts only the starts made since the previous call. The capsule's using indicator and the
 * shadow's stopped-service queue show the rest of the controller's effects.
 */
package com.syvonix.lib.applet.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService;
import com.syvonix.lib.applet.sdk.location.LocationCallback;
import com.syvonix.lib.applet.sdk.location.model.Location;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * The applet's continuous location: in the foreground it stops while the applet is paused and
 * starts again on resume; in the background it goes on through a pause, kept up by the location
 * foreground service from its start until it is stopped, the applet's capsule showing the use.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {

    /**
     * setUp gives every test a plain activity; the background test swaps in the applet's own
     * activity before starting location.
     */
    private Activity activity;
    private ShadowApplication application;
    private LocationManager locationManager;
    /**
     * Holds String markers and Double latitudes together, so an unexpected extra start or fix
     * shows up in the order of the list.
     */
    private final List<Object> events = new ArrayList<>();

    private final LocationCallback callback = new LocationCallback() {
        @Override public void onStartLocation() { events.add("start"); }
        @Override public void onLocationResult(Location location) { events.add(location.getLatitude()); }
        @Override public void onFailure(String error) { events.add("failure " + error); }
    };

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the foreground test
        // begins from a resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        application = shadowOf(activity.getApplication());
        locationManager = activity.getSystemService(LocationManager.class);
    }

    private void fix(double latitude) {
        // The clients ask for a fix a second at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(10);
        // Each fix more accurate than the last, so each is the best so far.
        fix.setAccuracy((float) (50 - latitude * 10));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Idling runs the listener callbacks that the simulated location posted to the main
        // looper, so the event is recorded before fix() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The starts of the location service since the last call (the applet's host starts others). */
    private int locationServiceStarts() {
        int starts = 0;
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // also drops starts of other services.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(FinAppLocationForegroundService.class.getName())) {
                starts++;
            }
        }
        return starts;
    }

    /** The applet's own activity, whose host shows in its capsule that location is in use. */
    private FinAppHomeActivity appletActivity() {
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("location-app");
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        // Only create() is run; the test then moves location through pause and resume by calling
        // the controller, not through the activity's lifecycle.
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
    }

    @Test
    public void backgroundLocationGoesOnThroughAPauseUnderItsForegroundService() {
        FinAppHomeActivity applet = appletActivity();
        activity = applet;
        View indicator = applet.getAppHost().getCapsuleView().getUsingIndicator();
        LocationController controller = new LocationController();
        controller.startBackgroundLocation("", activity, CoordType.WGS84, callback);
        assertTrue(controller.isActive());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // The queue is empty after this count, so the check after resume sees only the starts made
        // since here.
        assertEquals(1, locationServiceStarts());
        fix(1.0);

        // In the background the pause hides the indicator but keeps updates running, so fix 2.0
        // still reaches the callback.
        controller.pauseLocation(activity);
        assertEquals(View.GONE, indicator.getVisibility());
        fix(2.0);
        controller.resumeLocation(activity);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // One more start of the location service happens between the pause and the resume, because
        // the first count already emptied the queue.
        assertEquals(1, locationServiceStarts());

        controller.stopLocation(activity);
        assertEquals(View.GONE, indicator.getVisibility());
        // Stopping hides the indicator and puts the location service on the shadow's
        // stopped-service queue.
        assertEquals(FinAppLocationForegroundService.class.getName(),
                application.getNextStoppedService().getComponent().getClassName());
        fix(3.0);
        // Fix 3.0 comes after the stop and is never recorded, and resume did not call
        // onStartLocation again, so "start" appears only once.
        assertEquals(List.of("start", 1.0, 2.0), events);
        assertTrue(!controller.isActive());
    }

    @Test
    public void foregroundLocationStopsWhilePausedAndNeedsNoService() {
        LocationController controller = new LocationController();
        // The foreground start uses the plain activity from setUp, which has no capsule.
        controller.startLocation("", activity, CoordType.WGS84, callback);
        fix(1.0);
        controller.pauseLocation(activity);
        fix(2.0);
        controller.resumeLocation(activity);
        fix(3.0);
        // The foreground pause stops updates, so fix 2.0 is dropped, and resume starts them again
        // with a second "start" before fix 3.0.
        assertEquals(List.of("start", 1.0, "start", 3.0), events);
        assertEquals(0, locationServiceStarts());

        Answers answers = new Answers("stopLocationUpdate");
        // The first stop finds updates running and answers ok; the second finds them already
        // stopped and answers with a failure.
        controller.stopLocationWithCallback(activity, answers);
        controller.stopLocationWithCallback(activity, answers);
        assertEquals("ok:null", answers.list.get(0));
        assertTrue(answers.list.get(1), answers.list.get(1).contains("stopLocationUpdate:fail location update not enabled"));
    }

    @Test
    public void theServiceRunsInTheForegroundWithItsNotification() {
        FinAppLocationForegroundService service =
                Robolectric.buildService(FinAppLocationForegroundService.class).create().startCommand(0, 1).get();
        assertEquals("fin_applet_location", shadowOf(service).getLastForegroundNotification().getChannelId());
    }
}
