/*
 * Static wrappers around platform calls: reading LTE, CDMA or WCDMA entries from a SignalStrength,
 * starting a service in the foreground with a declared service type, and switching force dark on a
 * FinWebView. getCellSignalStrengths, the three-argument startForeground and setForceDarkAllowed
 * all exist only from Android API level 29, so callers must check the SDK level first.
 */
package com.syvonix.lib.applet.page.view;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.syvonix.lib.applet.media.video.server.PlayerService;
import com.syvonix.lib.applet.page.view.webview.FinWebView;

import java.util.List;

public abstract class CompatUtils {

    /**
     * Returns only the entries of the requested class; the list is empty when the device reports
     * no cell of that type.
     */
    public static List getLteSignalStrengths(SignalStrength signalStrength) {
        return signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
    }

    public static List getCdmaSignalStrengths(SignalStrength signalStrength) {
        return signalStrength.getCellSignalStrengths(CellSignalStrengthCdma.class);
    }

    public static List getWcdmaSignalStrengths(SignalStrength signalStrength) {
        return signalStrength.getCellSignalStrengths(CellSignalStrengthWcdma.class);
    }

    /**
     * Declares the location service type, so the service's manifest entry must declare it too.
     */
    public static void startForegroundCompat(Service service, int notificationId, Notification notification) {
        service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    public static void startPlayerForeground(PlayerService playerService, int notificationId, Notification notification) {
        playerService.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    /**
     * Every call uses notification id 10001, so services started through this method share one
     * foreground notification id.
     */
    public static void startForegroundDefault(Service service, Notification notification) {
        service.startForeground(10001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    public static void enableForceDark(FinWebView view) {
        view.setForceDarkAllowed(true);
    }

    public static void disableForceDark(FinWebView view) {
        view.setForceDarkAllowed(false);
    }
}
