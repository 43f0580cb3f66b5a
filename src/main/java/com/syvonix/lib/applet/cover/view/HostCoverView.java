/*
 * A cover container tied to an optional Host and backed by a CoverImageAdapter. Unlike CoverView,
 * addCover only copies the in-scroll flag to a child view and never adds the child to this
 * container. Size changes reach an optional SizeChangeListener through notifySizeChanged, which
 * passes this view along with the new width and height. The public constructor delegates to the
 * private one and then attaches the view to its parent with the given cover params.
 */
package com.syvonix.lib.applet.cover.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("ViewConstructor")
public final class HostCoverView extends BaseCoverView<CoverImageAdapter> {

    @NotNull
    private final CoverImageAdapter coverAdapter;
    @Nullable
    private final Host host;
    @Nullable
    private final ICover.TouchListener callback;
    /**
     * Not annotated, but it may be null; notifySizeChanged checks for null before each call.
     */
    private final SizeChangeListener sizeChangeListener;

    @Override
    public void addCover(@NotNull ICover<? extends BaseCover> cover) {
        Intrinsics.checkNotNullParameter(cover, "cover");
        // Only the in-scroll flag is passed on; the cover view is not added here
        if (cover instanceof View) {
            cover.getCoverParams()
                 .setInScrollCoverView(getCoverParams().getInScrollCoverView());
        }
    }

    @Override
    @Nullable
    public ICover.TouchListener getCallback() {
        return callback;
    }

    @Nullable
    public final Host getHost() {
        return host;
    }

    @NotNull
    @Override
    public CoverImageAdapter getCoverAdapter() {
        return coverAdapter;
    }

    private HostCoverView(Context context, Host host, ICover.TouchListener callback, SizeChangeListener sizeChangeListener) {
        super(context);
        this.host = host;
        this.callback = callback;
        this.sizeChangeListener = sizeChangeListener;
        // The adapter gets only the context and this view, unlike CoverView's label adapter.
        coverAdapter = new CoverImageAdapter(context, this);
    }

    public HostCoverView(@NotNull Context context, @Nullable Host host, @NotNull FrameLayout parent, @NotNull CoverParams coverParams,
                         @Nullable PageCore pageCore, @Nullable ICover.TouchListener callback, @Nullable SizeChangeListener sizeChangeListener) {
        // The null checks run after the private constructor, because the delegating call must be
        // the first statement.
        this(context, host, callback, sizeChangeListener);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(coverParams, "coverParams");
        attachTo(parent, coverParams, pageCore);
    }

    /**
     * The view itself is passed, so one listener can serve several cover views and tell them
     * apart.
     */
    public interface SizeChangeListener {
        void onSizeChanged(@NotNull HostCoverView coverView, int w, int h);
    }

    public final void notifySizeChanged(int w, int h) {
        // With no listener the size change is dropped silently.
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(this, w, h);
        }
    }
}
