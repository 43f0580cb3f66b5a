package app.core;

import java.util.concurrent.Executor;

/** A camera state that observers follow; each observer is told on its own executor. */
public interface ObservableSource {
    void registerCallback(StateObserver observer, Executor executor);

    void unregisterCallback(StateObserver observer);
}
