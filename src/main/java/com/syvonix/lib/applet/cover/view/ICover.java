package com.syvonix.lib.applet.cover.view;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the adapter type that getCoverAdapter returns.
 */
public interface ICover<T extends BaseCover> {

    /**
     * Receives each touch event together with the cover it happened on.
     */
    interface TouchListener {
        void onTouch(@NotNull ICover<? extends BaseCover> iCover, @NotNull MotionEvent event);
    }

    @NotNull
    CoverParams getCoverParams();

    void setCoverParams(@NotNull CoverParams coverParams);

    @NotNull
    FrameLayout getContentView();

    /**
     * May be null, so callers must handle a cover that has no parent.
     */
    @Nullable
    ICover<? extends BaseCover> getParentCover();

    void applyCoverParams(@NotNull CoverParams newParams);

    void addCover(@NotNull ICover<? extends BaseCover> cover);

    @Nullable
    TouchListener getCallback();

    @NotNull
    T getCoverAdapter();
}
