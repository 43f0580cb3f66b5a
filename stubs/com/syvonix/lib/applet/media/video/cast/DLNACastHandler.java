// Stand-in for the DLNA cast engine's control point (outside code: no cast engine is served). It
// answers the position and transport queries from what the device holds; nothing is sent over the
// network. A device that plays nothing has no position to report.
package com.syvonix.lib.applet.media.video.cast;

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice;

public class DLNACastHandler {

    public interface PositionInfoCallback {
        void onPositionInfo(long positionMs, long durationMs);

        void onFailure(String message);
    }

    public interface TransportInfoCallback {
        void onTransportInfo(String transportState);

        void onFailure(String message);
    }

    public void getPositionInfo(CastMediaDevice device, PositionInfoCallback callback) {
        if ("NO_MEDIA_PRESENT".equals(device.getTransportState())) {
            callback.onFailure("no media on " + device.getName());
        } else {
            callback.onPositionInfo(device.getPositionMs(), device.getDurationMs());
        }
    }

    public void getTransportInfo(CastMediaDevice device, TransportInfoCallback callback) {
        callback.onTransportInfo(device.getTransportState());
    }
}
