package app.actionmode;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;

/** The support action mode's callback, seen from the framework callback it wraps. */
public interface ActionCallback {
    boolean onCreateActionMode(ActionMode mode, MenuBuilder menu);

    boolean onPrepareActionMode(ActionMode mode, MenuBuilder menu);

    boolean onActionItemClicked(ActionMode mode, MenuItem item);

    void onDestroyActionMode(ActionMode mode);
}
