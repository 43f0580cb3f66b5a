package face;

/** The face session's device id (RunnableTask kind 14 fills it in). */
public final class SessionInfo {
    public volatile String deviceId = "";
}
