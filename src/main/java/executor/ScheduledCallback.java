package executor;

import java.util.concurrent.atomic.AtomicReference;

/** A task scheduled on a handler; cancelling takes its delegate away, so it runs at most once. */
public final class ScheduledCallback implements Runnable {
    public final AtomicReference<Runnable> delegateRef;

    public ScheduledCallback(Runnable delegate) {
        this.delegateRef = new AtomicReference<>(delegate);
    }

    @Override
    public void run() {
        Runnable delegate = delegateRef.getAndSet(null);
        if (delegate != null) {
            delegate.run();
        }
    }
}
