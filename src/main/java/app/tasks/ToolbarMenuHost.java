package app.tasks;

import android.view.Menu;
import android.view.Window;

import androidx.appcompat.widget.DecorToolbar;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ToolbarWidgetWrapper;

/**
 * A Toolbar standing as the window's action bar: its menu is filled and opened through the window
 * callback (RunnableTask kind 0, MenuCallbackAdapter).
 */
public final class ToolbarMenuHost {
    public final DecorToolbar decorToolbar;
    public final Window.Callback windowCallback;
    public boolean menuCallbackSet;

    public ToolbarMenuHost(Toolbar toolbar, Window.Callback windowCallback) {
        this.decorToolbar = new ToolbarWidgetWrapper(toolbar, false);
        this.windowCallback = windowCallback;
    }

    /** The toolbar's menu; the first call sets a MenuCallbackAdapter as its callback. */
    public Menu getMenu() {
        if (!this.menuCallbackSet) {
            this.decorToolbar.setMenuCallbacks(null, new MenuCallbackAdapter(this));
            this.menuCallbackSet = true;
        }
        return this.decorToolbar.getMenu();
    }
}
