// Stands in for CameraX (outside code that no registry serves): the callback a frame ring buffer
// names for frames it drops; the buffer closes them itself.
package imaging;

public interface HttpRequest {
}
