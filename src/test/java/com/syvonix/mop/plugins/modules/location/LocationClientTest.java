/*
 * Drives LocationClient against Robolectric's shadowed LocationManager and records each callback
 * into one shared events list. Events go in the order they arrive, and each test then checks that
 * list. The fix helper builds a network-provider position with 40 m accuracy and the current time.
 * One test feeds two fixes and expects only the first, converted to GCJ02. The other turns both
 * providers off, feeds nothing and expects the start event followed by the location-off failure
 * once the timeout passes.
 */
package com.syvonix.mop.plugins.modules.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.lib.applet.sdk.location.LocationCallback;
import com.syvonix.lib.applet.sdk.location.model.Location;
import com.syvonix.mop.plugins.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager manager = app.getSystemService(LocationManager.class);
    /**
     * Start and failure are stored as strings and results as Location objects, so one list checks
     * both the order and the number of callbacks.
     */
    private final List<Object> events = new ArrayList<>();

    private final LocationCallback callback = new LocationCallback() {
        @Override public void onStartLocation() { events.add("start"); }
        @Override public void onLocationResult(Location location) { events.add(location); }
        @Override public void onFailure(String error) { events.add("failure " + error); }
    };

    private static android.location.Location fix(double lat, double lng) {
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(40f);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void singleUpdateReportsTheFirstFixInGcj02AndStops() {
        new LocationClient(app, true, false, false, CoordType.GCJ02, callback).startLocation();
        shadowOf(manager).simulateLocation(fix(39.9, 116.4));
        // Idling the main looper here delivers the first fix before the second is simulated. The
        // 30 second idle after the second fix lets any timeout or late delivery run, so a size of
        // 2 shows nothing arrived after the first result.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).simulateLocation(fix(31.2, 121.5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(2, events.size());
        assertEquals("start", events.get(0));
        Location result = (Location) events.get(1);
        assertEquals("gcj02", result.getCoordType());
        // The latitude must differ from the raw 39.9 by more than 0.0001 yet stay within 0.01,
        // which shows a coordinate conversion happened rather than a copy.
        assertNotEquals(39.9, result.getLatitude(), 0.0001);
        assertEquals(39.9, result.getLatitude(), 0.01);
        assertEquals(116.4, result.getLongitude(), 0.01);
        // The 40 m accuracy set by fix comes through unchanged by the conversion.
        assertEquals(40.0, result.getAccuracy(), 0.001);
    }

    @Test
    public void timeoutWithNoFixAndLocationOffAsksToSwitchItOn() {
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new LocationClient(app, true, false, true, null, callback).startLocation();
        // With no fix ever delivered, 25 seconds of idling lets the client's timeout fire. The
        // expected text is read from the app's resource, so the test follows changes to that
        // string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));

        assertEquals(List.of("start", "failure " + app.getString(R.string.fin_mop_plugins_open_location_service_tip)), events);
    }
}
