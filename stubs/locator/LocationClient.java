// Stands in for the AMap location SDK's client (outside code that no registry serves): it reads the
// position from Android's own location service (Robolectric's under test); message 1004 on its
// binder stops it.
package locator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;

import geo.LocationBinder;

public class LocationClient {
    public final Context context;
    public final HandlerThread thread = new HandlerThread("amapLocClient");
    public LocationBinder binder;
    /** Set once message 1004 (stop) is handled. */
    public volatile boolean stopped;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        thread.start();
        binder = new LocationBinder(thread.getLooper(), msg -> {
            if (msg.what == 1004) {
                stopped = true;
            }
            return true;
        });
    }

    /** The last position Android knows (GPS first, then network), or error 12/13. */
    public LocationInfo getLastKnownLocation() {
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return new LocationInfo(12, "location permission not granted");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return new LocationInfo(location);
            }
        }
        return new LocationInfo(13, "no position known");
    }

    public void release() {
        thread.quitSafely();
        binder = null;
    }
}
