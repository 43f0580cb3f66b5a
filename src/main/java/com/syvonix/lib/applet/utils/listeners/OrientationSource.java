/*
 * Declares a source that reports an integer height and lets scroll observers be added and removed.
 */
package com.syvonix.lib.applet.utils.listeners;

import com.syvonix.lib.applet.page.OnScrollListener;

import org.jetbrains.annotations.NotNull;

/**
 * description 页面发生滚动事件时的监听
 */
public interface OrientationSource {
    void addObserver(@NotNull OnScrollListener l);

    int getHeight();

    void removeObserver(@NotNull OnScrollListener l);
}
