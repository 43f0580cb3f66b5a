/*
 * Forwards a tap on a feedback-type row to the adapter's itemClick callback with the bound
 * FeedBackTypeItem. Clickability returns after delayMillis, so a double tap selects the type once.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

public final class TypeClickListener implements View.OnClickListener {
    final FeedBackTypeAdapter adapter;
    final long delayMillis;
    final FeedBackTypeItem item;
    final View view;

    public TypeClickListener(View view, long delayMillis, FeedBackTypeAdapter adapter, FeedBackTypeItem item) {
        this.view = view;
        this.delayMillis = delayMillis;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Only this.view is toggled; the v argument is just null-checked.
        this.view.setClickable(false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(v, "it");
        FeedBackTypeAdapter.getItemClick(this.adapter).invoke(this.item);
        this.view.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                TypeClickListener.this.view.setClickable(true);
            }
        }, this.delayMillis);
    }
}
