/*
 * Forwards a tap on an image tile to the adapter's itemClick callback with the bound item. The
 * tile then stays unclickable for delayMillis, so rapid taps trigger the callback once.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

public final class ImageClickListener implements View.OnClickListener {
    final FeedBackImageAdapter adapter;
    final long delayMillis;
    final FeedbackQuestionImg item;
    final View view;

    public ImageClickListener(View view, long delayMillis, FeedBackImageAdapter adapter, FeedbackQuestionImg item) {
        this.view = view;
        this.delayMillis = delayMillis;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        this.view.setClickable(false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(v, "it");
        FeedBackImageAdapter.getItemClick(this.adapter).invoke(this.item);
        // postDelayed queues the re-enable on the UI thread, and it is queued only after the
        // callback has returned.
        this.view.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                ImageClickListener.this.view.setClickable(true);
            }
        }, this.delayMillis);
    }
}
