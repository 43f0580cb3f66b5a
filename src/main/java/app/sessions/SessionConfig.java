package app.sessions;

/** A capture session's configuration, as the camera device is asked to create it. */
public final class SessionConfig {
    public final SessionConfigImpl impl;

    public SessionConfig(SessionConfigImpl impl) {
        this.impl = impl;
    }
}
