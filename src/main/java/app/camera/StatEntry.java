package app.camera;

/** A counted statistic: how often, the summed value, and when it was last updated. */
public final class StatEntry {
    public int count;
    public long total;
    public long timestamp;

    public StatEntry(int count, long total, long timestamp) {
        this.count = count;
        this.total = total;
        this.timestamp = timestamp;
    }
}
