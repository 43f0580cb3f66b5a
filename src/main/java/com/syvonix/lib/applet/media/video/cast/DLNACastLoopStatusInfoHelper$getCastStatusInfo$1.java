/*
 * Passes the answer of a DLNA position query on to a DLNALoopGetInfoListener, so the device's
 * playback position reaches the listener that also hears transport state.
 */
package com.syvonix.lib.applet.media.video.cast;

/**
 * Hands the device's position to the status listener.
 */
final class DLNACastLoopStatusInfoHelper$getCastStatusInfo$1 implements DLNACastHandler.PositionInfoCallback {
    private final DLNALoopGetInfoListener listener;

    DLNACastLoopStatusInfoHelper$getCastStatusInfo$1(DLNALoopGetInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPositionInfo(long positionMs, long durationMs) {
        listener.onGetPositionInfo(positionMs, durationMs);
    }

    @Override
    public void onFailure(String message) {
        // A failed query reaches the same onGetInfoFailed that the transport-state relay uses.
        listener.onGetInfoFailed(message);
    }
}
