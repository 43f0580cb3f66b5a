// Stand-in for the DLNA cast engine's status listener (outside code: no cast engine is served): told
// the cast device's position and transport state each time they are queried.
package com.syvonix.lib.applet.media.video.cast;

public interface DLNALoopGetInfoListener {
    void onGetPositionInfo(long positionMs, long durationMs);

    void onGetTransportInfo(String transportState);

    void onGetInfoFailed(String message);
}
