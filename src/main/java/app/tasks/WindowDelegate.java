package app.tasks;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * A window's panel menus and its action-mode popup, as PopupShowTask reads them: kind 0 rebuilds
 * the panels flagged in invalidatedFeatures, kind 1 shows the popup and fades its view in.
 */
public final class WindowDelegate {
    public final Context context;
    public final Window.Callback windowCallback;
    public final SparseArray<MenuBuilder> panelMenus = new SparseArray<>();
    /** Bit (1 << featureId) per panel waiting to be rebuilt; 1 << 108 wraps to 4096. */
    public int invalidatedFeatures;
    public boolean invalidatePosted;
    public PopupWindow actionModePopup;
    public View actionModeView;
    public ViewPropertyAnimatorCompat fadeAnimator;
    public boolean subDecorInstalled;
    public View subDecor;

    public WindowDelegate(Context context, Window.Callback windowCallback) {
        this.context = context;
        this.windowCallback = windowCallback;
    }

    /**
     * Empties the panel's menu and has the window callback create and prepare it again; a refusal
     * leaves it empty.
     */
    public void invalidatePanelMenu(int featureId) {
        MenuBuilder menu = this.panelMenus.get(featureId);
        if (menu == null) {
            menu = new MenuBuilder(this.context);
            this.panelMenus.put(featureId, menu);
        }
        menu.stopDispatchingItemsChanged();
        menu.clear();
        if (!(this.windowCallback.onCreatePanelMenu(featureId, menu) && this.windowCallback.onPreparePanel(featureId, null, menu))) {
            menu.clear();
        }
        menu.startDispatchingItemsChanged();
    }
}
