/*
 * Asks the system for each provider's last known fix and keeps the newest; nothing new is
 * requested, so the answer is only as fresh as the cache.
 */
package app.camera;

import android.content.Context;
import android.location.Location;

/** One position request: the newest fix among the enabled providers (all providers when cacheOnly is false). */
public final class ActionTask {
    public final boolean cacheOnly;

    public ActionTask(boolean cacheOnly) {
        this.cacheOnly = cacheOnly;
    }

    public Location locate(Context context) {
        android.location.LocationManager system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // cacheOnly picks the shared list of enabled providers; otherwise every provider the
        // system knows is asked.
        for (String provider : cacheOnly ? ServiceUtil.enabledProviders : system.getAllProviders()) {
            Location location = system.getLastKnownLocation(provider);
            // Only a strictly newer time replaces the best, so on a tie the earlier provider wins;
            // with no fix anywhere the result is null.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
