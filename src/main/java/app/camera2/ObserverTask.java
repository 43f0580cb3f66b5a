package app.camera2;

import androidx.lifecycle.LiveData;

import app.camera.CameraCaptureAdapter;
import app.core.ObserverWrapper;

/** On the main thread: takes the replaced wrapper (if any) off the adapter's live data and adds the new one. */
public final class ObserverTask implements Runnable {
    private final CameraCaptureAdapter adapter;
    private final ObserverWrapper previous;
    private final ObserverWrapper wrapper;

    /** kind 5 is the only kind: an observer added to a live-data observable. */
    public ObserverTask(CameraCaptureAdapter adapter, ObserverWrapper previous, ObserverWrapper wrapper, int kind) {
        this.adapter = adapter;
        this.previous = previous;
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        LiveData<Object> liveData = (LiveData<Object>) adapter.primary;
        if (previous != null) {
            liveData.removeObserver(previous);
        }
        liveData.observeForever(wrapper);
    }
}
