package widget;

import android.content.Context;
import android.widget.ListView;

/**
 * A drop-down's list. While a hover change waits to be resolved (resolveHoverTask), its drawable state
 * is left as it is; RunnableTask kind 2 clears the task and refreshes the state.
 */
public class DropDownList extends ListView {
    public Runnable resolveHoverTask;

    public DropDownList(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        if (resolveHoverTask != null) {
            return;
        }
        super.drawableStateChanged();
    }
}
