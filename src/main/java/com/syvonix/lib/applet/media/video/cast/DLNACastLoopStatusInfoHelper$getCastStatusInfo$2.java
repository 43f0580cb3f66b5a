/*
 * Passes the answer of a DLNA transport-state query on to a DLNALoopGetInfoListener, next to the
 * position relay that feeds the same listener.
 */
package com.syvonix.lib.applet.media.video.cast;

/**
 * Hands the device's transport state to the status listener.
 */
final class DLNACastLoopStatusInfoHelper$getCastStatusInfo$2 implements DLNACastHandler.TransportInfoCallback {
    private final DLNALoopGetInfoListener listener;

    DLNACastLoopStatusInfoHelper$getCastStatusInfo$2(DLNALoopGetInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTransportInfo(String transportState) {
        listener.onGetTransportInfo(transportState);
    }

    @Override
    public void onFailure(String message) {
        // A failed query reaches the same onGetInfoFailed that the position relay uses.
        listener.onGetInfoFailed(message);
    }
}
