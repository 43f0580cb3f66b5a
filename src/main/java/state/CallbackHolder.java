package state;

/** A callback and its owner, both let go when the holder is closed (RunnableTask kind 7). */
public final class CallbackHolder {
    public Object callback;
    public Object owner;

    public CallbackHolder(Object callback, Object owner) {
        this.callback = callback;
        this.owner = owner;
    }
}
