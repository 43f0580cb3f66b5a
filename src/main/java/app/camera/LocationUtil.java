package app.camera;

import android.content.Context;

/** The location core's link to Android's location service, set up once on its thread. */
public final class LocationUtil {
    public static android.location.LocationManager systemManager;

    private LocationUtil() {
    }

    public static void init(Context context) {
        systemManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
