// Stands in for CameraX (outside code that no registry serves): hands a finished future's value or failure
// to its callback.
package futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import core.FutureCallbackAdapter;

public final class FutureCallbackRunnable implements Runnable {
    private final ListenableFuture<?> future;
    private final FutureCallbackAdapter callback;

    public FutureCallbackRunnable(ListenableFuture<?> future, FutureCallbackAdapter callback) {
        this.future = future;
        this.callback = callback;
    }

    @Override
    public void run() {
        Object value;
        try {
            value = future.get();
        } catch (ExecutionException e) {
            callback.onFailure(e.getCause());
            return;
        } catch (InterruptedException | RuntimeException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(value);
    }
}
