package face;

/** The NFC read's timeout, for the read session that owns it. */
public final class TimeoutTask {
    public final Object owner;

    public TimeoutTask(Object owner) {
        this.owner = owner;
    }
}
