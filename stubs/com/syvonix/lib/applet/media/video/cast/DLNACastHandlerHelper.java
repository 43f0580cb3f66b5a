// Stand-in for the DLNA cast engine's shared handler holder (outside code: no cast engine is served).
package com.syvonix.lib.applet.media.video.cast;

public final class DLNACastHandlerHelper {
    public static final DLNACastHandlerHelper INSTANCE = new DLNACastHandlerHelper();

    private final DLNACastHandler handler = new DLNACastHandler();

    private DLNACastHandlerHelper() {
    }

    public DLNACastHandler getDLNACastHandler() {
        return handler;
    }
}
