// Stands in for CameraX (outside code that no registry serves): a future's outcome callback.
package futures;

public interface CompletionCallback {
    void onSuccess(Object result);

    void onFailure(Throwable t);
}
