/*
 * Tests location code against the Robolectric location service. setUp seeds that service with a
 * GPS fix at 31.23, 121.47 with 5 m accuracy. LocationPlugin wraps a LocationClient and reports
 * results or errors as maps through a MapCallback; the tests feed it the client's last known
 * position or null and read the map keys. The last test starts LocationManager and ApsManager,
 * each on its own worker thread. It waits on one latch for both to deliver, then stops both and
 * checks their threads end.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import app.camera.ApsManager;
import app.camera.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import events.MapCallback;
import locator.LocationClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Location fix = new Location("gps");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(5f);
        fix.setTime(1_700_000_000_000L);
        android.location.LocationManager system = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled("gps", true);
        // Enabling gps and simulating the fix makes it that provider's last known location, so no
        // test has to wait for a live update.
        shadowOf(system).simulateLocation(fix);
    }

    @Test
    public void pluginReportsTheClientsPositionAndStops() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        List<Map<String, Object>> results = new ArrayList<>();
        // The cast gives the method reference its target type. The plugin creates its
        // LocationClient in the constructor, and the test reads it back from the field.
        LocationPlugin plugin = new LocationPlugin(app, "loc1", (MapCallback) results::add);
        LocationClient client = plugin.locationClient;

        // Reporting the client's last known location directly avoids waiting for an update
        // callback.
        plugin.reportLocation(client.getLastKnownLocation());

        Map<String, Object> result = results.get(0);
        assertEquals(31.23, (Double) result.get("latitude"), 1e-9);
        assertEquals(121.47, (Double) result.get("longitude"), 1e-9);
        assertEquals(1, result.get("locationType"));
        assertEquals("loc1", result.get("pluginKey"));

        // stop ends the client's worker and clears the plugin's reference. join waits up to 5 s so
        // that stopped is read after the thread has finished.
        plugin.stop();
        client.thread.join(5000);
        assertTrue(client.stopped);
        assertNull(plugin.locationClient);
        // At this point locationClient is already null, and the second call must not throw.
        plugin.stop(); // a second stop does nothing
    }

    @Test
    public void withoutPermissionOrPositionThePluginReportsTheError() {
        List<Map<String, Object>> results = new ArrayList<>();
        LocationPlugin plugin = new LocationPlugin(app, "loc2", (MapCallback) results::add);
        // Without the location permission, the client's lookup leads to an error map with code 12.
        // Passing null gives code -1 with its own message.
        plugin.reportLocation(plugin.locationClient.getLastKnownLocation());
        plugin.reportLocation(null);

        assertEquals(12, results.get(0).get("errorCode"));
        assertEquals("permission denied#location permission not granted", results.get(0).get("errorInfo"));
        assertEquals(-1, results.get(1).get("errorCode"));
        assertEquals("location is null", results.get(1).get("errorInfo"));
        plugin.stop();
    }

    @Test
    public void workerThreadsReadThePositionAndQuit() throws Exception {
        LocationManager manager = new LocationManager(app);
        AtomicReference<Location> seen = new AtomicReference<>();
        // Two counts are expected: one from the manager's listener and one from the locate
        // callback. await fails the test if either is missing after 5 seconds.
        CountDownLatch done = new CountDownLatch(2);
        manager.listeners.add(location -> {
            seen.set(location);
            done.countDown();
        });
        manager.start();

        ApsManager aps = new ApsManager(app);
        aps.start();
        // actionTask is set on ApsManager's worker thread after start. The loop waits for it so
        // that locate is not called too early.
        while (aps.actionTask == null) {
            Thread.sleep(10);
        }
        aps.locate(location -> done.countDown());

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(31.23, seen.get().getLatitude(), 1e-9);
        // Both managers are stopped and each thread is joined for up to 5 s. The check then
        // requires that neither is still alive.
        manager.stop();
        aps.stop();
        manager.thread.join(5000);
        aps.thread.join(5000);
        assertTrue(!manager.thread.isAlive() && !aps.thread.isAlive());
    }
}
