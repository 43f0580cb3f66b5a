// Stand-in for the DLNA cast engine's device (outside code: no cast engine is served). A device on
// the network that a video is cast to; this stand-in keeps the playback the device would report
// (position, duration and transport state) and talks to no network.
package com.syvonix.lib.applet.media.video.cast.bean;

public class CastMediaDevice {
    private final String name;
    private final String location;
    private long positionMs;
    private long durationMs;
    private String transportState = "NO_MEDIA_PRESENT";

    public CastMediaDevice(String name, String location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getTransportState() {
        return transportState;
    }

    /** What the device plays: position and duration in ms, and its transport state ("PLAYING", "PAUSED_PLAYBACK", "STOPPED"). */
    public void setPlayback(long positionMs, long durationMs, String transportState) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.transportState = transportState;
    }
}
