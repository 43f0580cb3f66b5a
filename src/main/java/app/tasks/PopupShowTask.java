/*
 * Runs one of two deferred jobs against a window delegate, chosen by the kind given at
 * construction. Kind 0 flushes panel-menu invalidations queued as bits in the delegate's
 * invalidatedFeatures, then clears both the bits and the posted flag. Any other kind shows the
 * action-mode popup across the top of the window and reveals its view. It fades the view in only
 * when the sub-decor is installed and already laid out, and shows it at once otherwise.
 */
package app.tasks;

import android.view.Gravity;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

public final class PopupShowTask implements Runnable {
    public final int kind;
    public final WindowDelegate delegate;

    public PopupShowTask(WindowDelegate windowDelegate, int kind) {
        this.kind = kind;
        this.delegate = windowDelegate;
    }

    @Override
    public final void run() {
        int fadeIn = 1;
        WindowDelegate windowDelegate = this.delegate;
        switch(this.kind){
        case 0:
            if ((windowDelegate.invalidatedFeatures & 1) != 0) {
                windowDelegate.invalidatePanelMenu(0);
            }
            if ((windowDelegate.invalidatedFeatures & 4096) != 0) {
                windowDelegate.invalidatePanelMenu(108);
            }
            // Resetting the flag and mask here lets the next invalidation request post a new task
            // and start from an empty mask.
            windowDelegate.invalidatePosted = false;
            windowDelegate.invalidatedFeatures = 0;
            return;
        default:
            windowDelegate.actionModePopup.showAtLocation(windowDelegate.actionModeView, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            // A fade still running from an earlier show is cancelled, so two animators never drive
            // the view's alpha at the same time.
            ViewPropertyAnimatorCompat fadeAnimator = windowDelegate.fadeAnimator;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }
            // Fade in only when the decor view has already been laid out
            if (windowDelegate.subDecorInstalled) {
                View view = windowDelegate.subDecor;
                if (view != null) {
                    if (!view.isLaidOut()) {
                        fadeIn = 0;
                    }
                } else {
                    fadeIn = 0;
                }
            } else {
                fadeIn = 0;
            }
            if (fadeIn != 0) {
                windowDelegate.actionModeView.setAlpha(0.0f);
                ViewPropertyAnimatorCompat animator = ViewCompat.animate(windowDelegate.actionModeView);
                animator.alpha(1.0f);
                windowDelegate.fadeAnimator = animator;
                // The new animator is stored on the delegate before it starts, so a later show can
                // find and cancel it; the listener is built with this task.
                animator.setListener(new FadeInListener(0, this));
                return;
            }
            // Without an installed, laid-out sub-decor the view skips the fade and becomes visible
            // at full opacity immediately.
            windowDelegate.actionModeView.setAlpha(1.0f);
            windowDelegate.actionModeView.setVisibility(View.VISIBLE);
            return;
        }
    }
}
