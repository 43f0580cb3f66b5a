/*
 * A cover container that hosts child cover views and is backed by a LabelCoverAdapter. The public
 * constructor builds the adapter through the private constructor and then attaches the view to its
 * parent with the given cover params. addCover passes the container's in-scroll flag to each child
 * view before adding it.
 */
package com.syvonix.lib.applet.cover.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("ViewConstructor")
public final class CoverView extends BaseCoverView<LabelCoverAdapter> {

    @NotNull
    private final LabelCoverAdapter coverAdapter;
    @Nullable
    private final ICover.TouchListener callback;

    @Override
    public void addCover(@NotNull ICover<? extends BaseCover> cover) {
        Intrinsics.checkNotNullParameter(cover, "cover");
        // Only views are accepted; they inherit the in-scroll flag and are wrapped in this container
        if (cover instanceof View) {
            cover.getCoverParams()
                 .setInScrollCoverView(getCoverParams().getInScrollCoverView());
            // -2 is the framework's WRAP_CONTENT value for both width and height, so the child
            // sizes to its own content.
            addView((View) cover, -2, -2);
        }
    }

    @Override
    @Nullable
    public ICover.TouchListener getCallback() {
        return callback;
    }

    @NotNull
    @Override
    public LabelCoverAdapter getCoverAdapter() {
        return coverAdapter;
    }

    private CoverView(Context context, ICover.TouchListener callback) {
        super(context);
        this.callback = callback;
        // The adapter is in place before the public constructor calls attachTo.
        coverAdapter = new LabelCoverAdapter(context, this, this);
    }

    public CoverView(@NotNull Context context, @NotNull FrameLayout parent, @NotNull CoverParams coverParams,
                     @Nullable PageCore pageCore, @Nullable ICover.TouchListener callback) {
        // The delegating call must come first, so the null checks run only after the private
        // constructor has already used context and callback.
        this(context, callback);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(coverParams, "coverParams");
        attachTo(parent, coverParams, pageCore);
    }
}
