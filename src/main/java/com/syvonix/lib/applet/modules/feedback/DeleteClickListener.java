/*
 * Forwards a tap on a feedback image's delete button to the adapter's deleteClick callback with
 * the bound item, then blocks further taps on that button for delayMillis.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

public final class DeleteClickListener implements View.OnClickListener {
    final FeedBackImageAdapter adapter;
    final long delayMillis;
    final FeedbackQuestionImg item;
    final View view;

    public DeleteClickListener(View view, long delayMillis, FeedBackImageAdapter adapter, FeedbackQuestionImg item) {
        this.view = view;
        this.delayMillis = delayMillis;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        this.view.setClickable(false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(v, "it");
        FeedBackImageAdapter.getDeleteClick(this.adapter).invoke(this.item);
        // Re-enabling is posted only after the callback returns, so if the callback throws, the
        // button stays unclickable.
        this.view.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                DeleteClickListener.this.view.setClickable(true);
            }
        }, this.delayMillis);
    }
}
