package scroll;

import android.view.View;
import android.widget.ListView;

/**
 * Scrolls a list while a drag holds near its edge: RunnableTask kind 8 steps the scroll on each
 * animation frame while animating is set and the list can still scroll that way.
 */
public final class ListAutoScroller {
    public final ListView listView;
    public final View targetView;
    public final ScrollAnimator animator = new ScrollAnimator();
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    public ListAutoScroller(ListView listView) {
        this.listView = listView;
        this.targetView = listView;
    }

    /** Whether the list can scroll in the ramp's direction. */
    public boolean shouldAnimate() {
        float velocity = animator.velocityY;
        int direction = (int) (velocity / Math.abs(velocity));
        return velocity != 0 && listView.canScrollList(direction);
    }
}
