package com.syvonix.lib.applet.page.view;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.PageCore;

import org.jetbrains.annotations.NotNull;

/**
 * FrameLayout tied to one PageCore, built with that core's context and exposing it.
 * setEmbedded(true) makes the container fully transparent; false leaves alpha unchanged.
 */
@SuppressLint("ViewConstructor")
public final class PageContainer extends FrameLayout {

    @NotNull
    private final PageCore pageCore;

    public PageContainer(@NotNull PageCore pageCore) {
        super(pageCore.getContext());
        this.pageCore = pageCore;
    }

    @NotNull
    public final PageCore getPageCore() {
        return pageCore;
    }

    public final void setEmbedded(boolean isEmbedded) {
        if (isEmbedded) {
            setAlpha(0F);
        }
    }

}
