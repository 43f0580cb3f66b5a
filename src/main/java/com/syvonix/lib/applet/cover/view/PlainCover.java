/*
 * A cover with no content of its own: addContent and loadCoverData only check their argument for
 * null and do nothing else, so all behavior comes from BaseCover.
 */
package com.syvonix.lib.applet.cover.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class PlainCover extends BaseCover {
    public PlainCover(@NotNull Context context, @NotNull ICover<PlainCover> iCover, @NotNull FrameLayout coverView) {
        // The null checks follow the super call, because the super call must be the constructor's
        // first statement.
        super(context, iCover, coverView);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(iCover, "iCover");
        Intrinsics.checkNotNullParameter(coverView, "coverView");
    }

    @Override
    public void addContent(@NotNull FrameLayout contentView) {
        Intrinsics.checkNotNullParameter(contentView, "contentView");
    }

    @Override
    public void loadCoverData(@NotNull CoverParams coverParams) {
        Intrinsics.checkNotNullParameter(coverParams, "coverParams");
    }
}
