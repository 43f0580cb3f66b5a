/*
 * Opens the feedback screen with type "complaint" for the applet when the report row is tapped,
 * and blocks further taps on the row for delayMillis. "complaint" is also the QUESTION_TYPE value
 * for which FeedBackSubmitSuccessActivity shows its complaint texts.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

import com.syvonix.lib.applet.main.IntentsKt;

public final class ReportClickListener implements View.OnClickListener {
    final FeedBackAppletActivity activity;
    final String appId;
    final long delayMillis;
    final View view;

    public ReportClickListener(View view, long delayMillis, FeedBackAppletActivity activity, String appId) {
        this.view = view;
        this.delayMillis = delayMillis;
        this.activity = activity;
        this.appId = appId;
    }

    @Override
    public final void onClick(View v) {
        // If openFeedback throws, the re-enable is never posted and the row stays unclickable.
        this.view.setClickable(false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(v, "it");
        IntentsKt.openFeedback(this.activity, this.appId, "complaint");
        this.view.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                ReportClickListener.this.view.setClickable(true);
            }
        }, this.delayMillis);
    }
}
