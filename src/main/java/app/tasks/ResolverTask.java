package app.tasks;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LiveData;

import app.camera.CameraCaptureAdapter;
import app.support.CoreUtils;

/**
 * Completes a future with the current value of a live-data observable (kind 8, the target a
 * CameraCaptureAdapter of kind 6), read on the main thread. An observable that holds no value yet
 * fails the future.
 */
public final class ResolverTask implements CallbackToFutureAdapter.Resolver<Object> {
    private final Object target;

    public ResolverTask(int kind, Object target) {
        this.target = target;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        CameraCaptureAdapter observable = (CameraCaptureAdapter) target;
        CoreUtils.executor().execute(() -> {
            Object value = ((LiveData<Object>) observable.primary).getValue();
            if (value == null) {
                completer.setException(new IllegalStateException("Observable has not yet been initialized with a value."));
            } else {
                completer.set(value);
            }
        });
        return observable + " [fetch]";
    }
}
