// Stands in for the Flutter embedding's platform view touch (outside code that no registry serves):
// one pointer, its position in logical pixels.
package channels;

public final class TouchEvent {
    public final int viewId;
    public final long downTime;
    public final long eventTime;
    public final int action;
    public final double x;
    public final double y;

    public TouchEvent(int viewId, long downTime, long eventTime, int action, double x, double y) {
        this.viewId = viewId;
        this.downTime = downTime;
        this.eventTime = eventTime;
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
