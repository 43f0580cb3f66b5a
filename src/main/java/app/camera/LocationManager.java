package app.camera;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The location manager's side: its thread (LocationWorkerThread, mode 0) starts the worker that
 * reads the position, then prepare() sets up the handler that hands positions to the listeners.
 */
public final class LocationManager {
    public final Context context;
    public final LocationWorkerThread thread;
    public final Thread worker;
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public Handler handler;
    public volatile Location lastLocation;
    private boolean delivered;

    public LocationManager(Context context) {
        this.context = context.getApplicationContext();
        this.worker = new Thread(this::readLocation, "amapLocWorker");
        this.thread = new LocationWorkerThread(this);
    }

    public void start() {
        thread.start();
    }

    public void stop() {
        thread.quitSafely();
    }

    public void prepare() {
        handler = new Handler(thread.getLooper());
        deliver();
    }

    private void readLocation() {
        android.location.LocationManager system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            Location location = system.getLastKnownLocation(provider);
            if (location != null) {
                lastLocation = location;
                break;
            }
        }
        deliver();
    }

    /** Hands the position to the listeners on the manager's thread once both the worker and the handler are ready. */
    private synchronized void deliver() {
        final Location location = lastLocation;
        if (handler != null && location != null && !delivered) {
            delivered = true;
            handler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onLocation(location);
                }
            });
        }
    }

    public interface Listener {
        void onLocation(Location location);
    }
}
