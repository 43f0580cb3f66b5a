package app.tasks;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

/**
 * Follows the action-mode view's fade-in (PopupShowTask kind 1): the view shows when it starts, and
 * at the end stands at full alpha and the animator is let go.
 */
public final class FadeInListener extends ViewPropertyAnimatorListenerAdapter {
    public final int kind;
    public final PopupShowTask task;

    public FadeInListener(int kind, PopupShowTask task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void onAnimationStart(View view) {
        this.task.delegate.actionModeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(View view) {
        WindowDelegate delegate = this.task.delegate;
        delegate.actionModeView.setAlpha(1.0f);
        delegate.fadeAnimator.setListener(null);
        delegate.fadeAnimator = null;
    }
}
