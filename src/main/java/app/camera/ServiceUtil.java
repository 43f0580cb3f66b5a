/*
 * Fills two shared lists from the system LocationManager. init replaces the list of all provider
 * names, and refresh replaces the list of enabled ones. Each method clears and refills its list
 * under the class lock, so two calls never interleave.
 */
package app.camera;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Which location providers the device offers (init) and which are switched on (refresh). */
public final class ServiceUtil {
    public static final List<String> providers = new ArrayList<>();
    public static final List<String> enabledProviders = new ArrayList<>();

    private ServiceUtil() {
    }

    public static synchronized void init(Context context) {
        providers.clear();
        providers.addAll(manager(context).getAllProviders());
    }

    public static synchronized void refresh(Context context) {
        // getProviders(true) gives only enabled providers, and the list stays a snapshot until
        // refresh runs again.
        enabledProviders.clear();
        enabledProviders.addAll(manager(context).getProviders(true));
    }

    private static android.location.LocationManager manager(Context context) {
        return (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
