/*
 * Asks Android's ConnectivityManager for a cellular network with internet access and tells a
 * NetworkSwitcher how that went: onAvailable passes the network with true, and onUnavailable
 * passes null with false. It is one shared instance whose two methods are synchronized because
 * both touch manager and callback. switchToData calls reset first, so only the newest request's
 * callback stays registered.
 */
package app.net.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Switches the China Unicom login's requests to the mobile data network: the switcher is told the
 * network once it is there, or that it is not; reset() lets go of it.
 */
public final class NetworkHelper {
    private static final NetworkHelper INSTANCE = new NetworkHelper();

    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;

    public static NetworkHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void switchToData(Context context, NetworkSwitcher switcher, int timeoutMs) {
        // Unregisters the previous request's callback first; without this, an earlier switcher
        // could still be called back.
        reset();
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                switcher.retryOnDataNetwork(network, true);
            }

            @Override
            public void onUnavailable() {
                switcher.retryOnDataNetwork(null, false);
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        // The last argument is a timeout in milliseconds: if no cellular network turns up in time,
        // onUnavailable fires. RequestSender passes 10000.
        manager.requestNetwork(request, callback, timeoutMs);
    }

    public synchronized void reset() {
        if (manager != null && callback != null) {
            manager.unregisterNetworkCallback(callback);
        }
        // manager is kept, but callback is cleared, so a second reset does nothing.
        callback = null;
    }
}
