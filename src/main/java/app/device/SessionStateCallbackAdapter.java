/*
 * Forwards each of the five session state events to the wrapped callback on the executor, not on
 * the thread that delivered it. The wrapped callback gets the same session object, and the
 * executor decides the order in which events run.
 */
package app.device;

import android.hardware.camera2.CameraCaptureSession;

import java.util.concurrent.Executor;

/** Hands each state change of a capture session to the caller's callback, on the caller's executor. */
public final class SessionStateCallbackAdapter extends CameraCaptureSession.StateCallback {
    private final Executor executor;
    private final CameraCaptureSession.StateCallback callback;

    public SessionStateCallbackAdapter(Executor executor, CameraCaptureSession.StateCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // Each handler queues the call and returns at once, so on a non-serial executor the
        // callback may run after later session events.
        executor.execute(() -> callback.onConfigured(session));
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        executor.execute(() -> callback.onConfigureFailed(session));
    }

    @Override
    public void onReady(CameraCaptureSession session) {
        executor.execute(() -> callback.onReady(session));
    }

    @Override
    public void onActive(CameraCaptureSession session) {
        executor.execute(() -> callback.onActive(session));
    }

    @Override
    public void onClosed(CameraCaptureSession session) {
        executor.execute(() -> callback.onClosed(session));
    }
}
