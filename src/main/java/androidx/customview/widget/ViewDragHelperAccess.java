package androidx.customview.widget;

/** Reaches ViewDragHelper's package-private drag state for the task that resets it when settling ends. */
public final class ViewDragHelperAccess {
    public static void setDragState(ViewDragHelper helper, int state) {
        helper.setDragState(state);
    }
}
