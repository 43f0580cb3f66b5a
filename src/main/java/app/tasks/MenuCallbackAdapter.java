package app.tasks;

import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.ActionMenuView;

import menu.MenuModeCallback;
import menu.MenuModel;
import widget.MenuItemListener;
import widget.OverflowPresenter;

public final class MenuCallbackAdapter implements MenuItemListener, MenuModeCallback {
    public final ToolbarMenuHost actionBar;

    public MenuCallbackAdapter(ToolbarMenuHost toolbarMenuHost) {
        this.actionBar = toolbarMenuHost;
    }

    /**
     * If the overflow menu is showing, panel 108 is closed. Otherwise it is opened only when
     * onPreparePanel approves.
     */
    @Override
    public final void onMenuModeChange(MenuModel menuModel) {
        ToolbarMenuHost host = this.actionBar;
        boolean showing = false;
        ActionMenuView actionMenuView = host.decorToolbar.toolbar.V;
        if (actionMenuView != null) {
            OverflowPresenter presenter = actionMenuView.r0;
            if (presenter != null && presenter.isOverflowMenuShowing()) {
                showing = true;
            }
        }
        Window.Callback callback = host.windowCallback;
        if (showing) {
            callback.onPanelClosed(108, menuModel);
        } else if (callback.onPreparePanel(0, null, menuModel)) {
            callback.onMenuOpened(108, menuModel);
        }
    }

    /**
     * Returns false, so a selection is never consumed here.
     */
    @Override
    public final boolean onMenuItemSelected(MenuModel menuModel, MenuItem menuItem) {
        return false;
    }
}
