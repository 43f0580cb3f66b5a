/*
 * Wraps a LocationClient for one plugin key and turns location results into a flat map for the
 * caller's callback. reportLocation builds an ordered map: the callback time first, then either
 * the location fields when errorCode is 0 or the error fields, and pluginKey last. stop sends a
 * message through the client's binder, releases the client and nulls it, so a repeated call does
 * nothing. The callback must be a MapCallback, since reportLocation casts it.
 */
package location;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import events.Callback;
import events.MapCallback;

import geo.LocationBinder;
import app.camera.PhoneScripUtils;

import locator.CodeHelper;
import locator.LocationClient;
import locator.LocationInfo;

import logging.LogWriter;

public final class LocationPlugin {

    public final Context context;
    public final String pluginKey;
    public final Callback callback;
    /**
     * Stays null when construction throws; stop then does nothing.
     */
    public LocationClient locationClient = null;
    public CodeHelper helper = new CodeHelper();

    public LocationPlugin(Context context, String pluginKey, Callback callback) {
        this.context = context;
        this.pluginKey = pluginKey;
        this.callback = callback;
        try {
            this.locationClient = new LocationClient(this.context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportLocation(final LocationInfo info) {
        // Without a callback the result is dropped before any formatting work.
        if (this.callback == null) {
            return;
        }

        // LinkedHashMap keeps insertion order, so the receiver sees keys in the order they are
        // put.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("callbackTime", PhoneScripUtils.formatDateTime(System.currentTimeMillis()));

        if (info != null) {
            // errorCode 0 marks success; any other value yields only the error entries.
            if (info.errorCode == 0) {
                map.put("locationTime", PhoneScripUtils.formatDateTime(info.getTime()));
                map.put("locationType", info.locationType);

                map.put("latitude", info.latitude);
                map.put("longitude", info.longitude);
                map.put("accuracy", info.getAccuracy());
                map.put("altitude", info.altitude);
                map.put("bearing", info.bearing);
                map.put("speed", info.speed);

                map.put("country", info.country);
                map.put("province", info.province);
                map.put("city", info.city);
                map.put("district", info.district);
                map.put("street", info.street);
                map.put("streetNumber", info.streetNumber);
                map.put("cityCode", info.cityCode);
                map.put("adCode", info.adCode);
                map.put("address", info.address);
                map.put("description", info.description);
            } else {
                map.put("errorCode", info.errorCode);
                // The error type and text are joined with '#', so type "X" and info "Y" give
                // "X#Y".
                map.put("errorInfo", info.getErrorType() + "#" + info.errorInfo);
            }
        } else {
            // A null info is reported as errorCode -1 with a fixed message.
            map.put("errorCode", -1);
            map.put("errorInfo", "location is null");
        }

        // Added in every branch, after all other keys.
        map.put("pluginKey", this.pluginKey);
        ((MapCallback) this.callback).onResult(map);
    }

    public void stop() {
        if (this.locationClient != null) {
            // 停止定位
            try {
                // With no binder, only the release below runs.
                LocationBinder binder = this.locationClient.binder;
                if (binder != null) {
                    try {
                        // Wrapped in its own try so a send failure is logged and the client is
                        // still released.
                        binder.sendMessage(null, 0L, 1004);
                    } catch (Throwable e) {
                        LogWriter.logError("ALManager", "stopLocation", e);
                    }
                }
            } catch (Throwable e) {
                LogWriter.logError("AMClt", "stl", e);
            }
            // Runs after both try blocks whether or not the send failed; nulling the field makes
            // the next stop a no-op.
            this.locationClient.release();
            this.locationClient = null;
        }
    }
}
