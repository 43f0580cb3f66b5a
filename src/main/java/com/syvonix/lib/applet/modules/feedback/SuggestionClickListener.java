/*
 * Opens the feedback screen with type "proSuggestion" and the activity's app id when the
 * suggestion row is tapped. The row then stays unclickable for delayMillis, which absorbs repeat
 * taps.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

import com.syvonix.lib.applet.main.IntentsKt;

public final class SuggestionClickListener implements View.OnClickListener {
    final FeedBackAppletActivity activity;
    final String appId;
    final long delayMillis;
    final View view;

    public SuggestionClickListener(View view, long delayMillis, FeedBackAppletActivity activity, String appId) {
        this.view = view;
        this.delayMillis = delayMillis;
        this.activity = activity;
        this.appId = appId;
    }

    @Override
    public final void onClick(View v) {
        this.view.setClickable(false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(v, "it");
        // Unlike the other two rows, this one goes through openFeedbackWithExtra and passes null
        // as the extra argument.
        IntentsKt.openFeedbackWithExtra(this.activity, this.appId, "proSuggestion", (String) null);
        this.view.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                SuggestionClickListener.this.view.setClickable(true);
            }
        }, this.delayMillis);
    }
}
