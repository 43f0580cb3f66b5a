/*
 * Lets framework code drive a support action mode: every setter, getter, invalidate and finish
 * goes straight to the handle, so the wrapper keeps no state of its own beyond the context used
 * for menus.
 */
package app.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.internal.view.SupportMenu;

/** A framework action mode that stands for a support action mode (the handle). */
public final class ActionModeWrapper extends android.view.ActionMode {
    public final Context context;
    public final ActionMode handle;

    /**
     * The context is used only to wrap the handle's menu in getMenu.
     */
    public ActionModeWrapper(Context context, ActionMode handle) {
        this.context = context;
        this.handle = handle;
    }

    @Override
    public void setTitle(CharSequence title) {
        handle.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        handle.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        handle.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        handle.setSubtitle(resId);
    }

    @Override
    public void setCustomView(View view) {
        handle.setCustomView(view);
    }

    @Override
    public void invalidate() {
        handle.invalidate();
    }

    @Override
    public void finish() {
        handle.finish();
    }

    @Override
    public Menu getMenu() {
        // A new wrapper is built on each call, so callers get different Menu objects over the same
        // support menu; the cast throws if the handle's menu is not a SupportMenu.
        return new MenuWrapperICS(context, (SupportMenu) handle.getMenu());
    }

    @Override
    public CharSequence getTitle() {
        return handle.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return handle.getSubtitle();
    }

    @Override
    public View getCustomView() {
        return handle.getCustomView();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return handle.getMenuInflater();
    }
}
