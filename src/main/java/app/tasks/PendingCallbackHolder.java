package app.tasks;

/** A scheduled callback with the handler it was posted on (RunnableTask kind 4 cancels it). */
public final class PendingCallbackHolder {
    public final Object callback;
    public final Object handler;

    public PendingCallbackHolder(Object callback, Object handler) {
        this.callback = callback;
        this.handler = handler;
    }
}
