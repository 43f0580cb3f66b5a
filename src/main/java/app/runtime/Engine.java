package app.runtime;

import app.bridge.platform.PlatformBridge;

/** The mouse-cursor channel of the engine: its calls go to the bridge that sets the view's pointer icon. */
public final class Engine {
    public PlatformBridge bridge;
}
