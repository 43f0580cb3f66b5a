// Stands in for the Flutter embedding's platform view resize request (outside code that no registry
// serves), in logical pixels.
package channels;

public final class ResizeRequest {
    public final int viewId;
    public final double width;
    public final double height;

    public ResizeRequest(int viewId, double width, double height) {
        this.viewId = viewId;
        this.width = width;
        this.height = height;
    }
}
