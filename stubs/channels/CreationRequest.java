// Stands in for the Flutter embedding's platform view creation request (outside code that no registry
// serves): sizes and offsets in logical pixels; displayMode 2 asks for a hybrid composition.
package channels;

public final class CreationRequest {
    public final int viewId;
    public final String viewType;
    public final double width;
    public final double height;
    public final double top;
    public final double left;
    public final int displayMode;

    public CreationRequest(int viewId, String viewType, double width, double height, double top, double left, int displayMode) {
        this.viewId = viewId;
        this.viewType = viewType;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.displayMode = displayMode;
    }
}
