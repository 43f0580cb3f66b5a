package app.runtime;

import androidx.lifecycle.LiveData;

import app.camera.CameraCaptureAdapter;
import app.core.ObserverWrapper;

/** On the main thread: takes a removed observer's wrapper off the adapter's live data. */
public final class ObserverRemovalTask implements Runnable {
    private final CameraCaptureAdapter adapter;
    private final ObserverWrapper wrapper;

    /** kind 26 is the only kind: an observer removed from a live-data observable. */
    public ObserverRemovalTask(CameraCaptureAdapter adapter, int kind, ObserverWrapper wrapper) {
        this.adapter = adapter;
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        ((LiveData<Object>) adapter.primary).removeObserver(wrapper);
    }
}
