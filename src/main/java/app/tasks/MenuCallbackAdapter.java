/*
 * Passes menu mode changes from a toolbar-backed action bar to the host window's callback. When
 * the overflow menu is already showing, it reports the panel closed. Otherwise it reports the
 * panel opened, but only if the callback first agrees to prepare it. Item selection is never
 * consumed here.
 */
package app.tasks;

import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

public final class MenuCallbackAdapter implements MenuBuilder.Callback {
    public final ToolbarMenuHost actionBar;

    public MenuCallbackAdapter(ToolbarMenuHost toolbarMenuHost) {
        this.actionBar = toolbarMenuHost;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menuModel) {
        ToolbarMenuHost host = this.actionBar;
        // The toolbar asks its ActionMenuView's presenter.
        boolean showing = host.decorToolbar.isOverflowMenuShowing();
        Window.Callback callback = host.windowCallback;
        if (showing) {
            callback.onPanelClosed(108, menuModel);
        } else if (callback.onPreparePanel(0, null, menuModel)) {
            callback.onMenuOpened(108, menuModel);
        }
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menuModel, MenuItem menuItem) {
        return false;
    }
}
