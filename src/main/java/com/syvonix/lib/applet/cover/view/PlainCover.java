package com.syvonix.lib.applet.cover.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

import org.jetbrains.annotations.NotNull;

import v2.KotlinSupport;

/**
 * Cover with no content of its own. Adding content and loading cover data only check their
 * arguments for null and otherwise do nothing.
 */
public final class PlainCover extends BaseCover {
    public PlainCover(@NotNull Context context, @NotNull ICover<PlainCover> iCover, @NotNull FrameLayout coverView) {
        super(context, iCover, coverView);
        KotlinSupport.checkNotNullParameter(context, "context");
        KotlinSupport.checkNotNullParameter(iCover, "iCover");
        KotlinSupport.checkNotNullParameter(coverView, "coverView");
    }

    @Override
    public void addContent(@NotNull FrameLayout contentView) {
        KotlinSupport.checkNotNullParameter(contentView, "contentView");
    }

    @Override
    public void loadCoverData(@NotNull CoverParams coverParams) {
        KotlinSupport.checkNotNullParameter(coverParams, "coverParams");
    }
}
