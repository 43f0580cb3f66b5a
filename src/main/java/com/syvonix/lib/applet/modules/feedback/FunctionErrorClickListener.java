/*
 * Opens the feedback screen for the applet with type "dysfunction" when the function-error row is
 * tapped. The row then stays unclickable for delayMillis, so a double tap does not open the screen
 * twice.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

import com.syvonix.lib.applet.main.IntentsKt;

public final class FunctionErrorClickListener implements View.OnClickListener {
    final FeedBackAppletActivity activity;
    final String appId;
    final long delayMillis;
    final View view;

    public FunctionErrorClickListener(View view, long delayMillis, FeedBackAppletActivity activity, String appId) {
        this.view = view;
        this.delayMillis = delayMillis;
        this.activity = activity;
        this.appId = appId;
    }

    @Override
    public final void onClick(View v) {
        // The row is disabled before the navigation call, so it is already blocked while the
        // screen is opened.
        this.view.setClickable(false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(v, "it");
        IntentsKt.openFeedback(this.activity, this.appId, "dysfunction");
        this.view.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                FunctionErrorClickListener.this.view.setClickable(true);
            }
        }, this.delayMillis);
    }
}
