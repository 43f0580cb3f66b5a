package app.core;

import androidx.lifecycle.Observer;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Joins a state observer to the live data that holds the state: each value is handed to the observer
 * on its executor while the wrapper is active. A replaced or removed wrapper is made inactive, so a
 * value already on its way is dropped.
 */
public final class ObserverWrapper implements Observer<Object> {
    public final AtomicBoolean active = new AtomicBoolean(true);
    private final StateObserver observer;
    private final Executor executor;

    public ObserverWrapper(StateObserver observer, Executor executor) {
        this.observer = observer;
        this.executor = executor;
    }

    @Override
    public void onChanged(Object value) {
        if (!active.get()) {
            return;
        }
        executor.execute(() -> {
            if (active.get()) {
                observer.onNewData(value);
            }
        });
    }
}
