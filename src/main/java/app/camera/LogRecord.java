package app.camera;

/** One log line of the location SDK: when, at which level, and what. */
public final class LogRecord {
    public final long time;
    public final int level;
    public final String message;

    public LogRecord(long time, int level, String message) {
        this.time = time;
        this.level = level;
        this.message = message;
    }

    public String serialize() {
        return time + "," + level + "," + message;
    }
}
