package com.syvonix.lib.applet.page.view;

import v7.g_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementations also receive scroll events through OnScrollListener. Every string and boxed
 * argument below is nullable, so each method must accept null for any of them.
 */
public interface PageHost extends com.syvonix.lib.applet.page.OnScrollListener {

    long getLastActiveTime();

    void setPageCoreListener(@NotNull PageCoreListener listener);

    @NotNull
    PageContainer getContainer();

    @Nullable
    EditorView getPage(@Nullable String viewPath);

    @Nullable
    EditorView getPageById(@Nullable String pageId);

    void setParam(@Nullable String viewPath, @Nullable String data);

    void setAttribute(@Nullable String viewPath, @Nullable String data);

    void setOption(@Nullable String pageId, @Nullable String opt);

    void updateParam(@Nullable String to, @Nullable String keyPath);

    void setFontScale(@Nullable Float fontScale, @Nullable Integer viewId);

    void dispatchEvent(@Nullable String viewPath, @Nullable String event);

    void evaluateScript(@Nullable String script, @Nullable String callbackId);

    @Nullable
    g_2 getSessionInfo();

    void onPause();

    void onResume();

    void onDestroy();

    int getPageCount();

    void reset();

    void clearHistory();

    void sendMessage(@Nullable String viewPath, @Nullable String message);

    void notifyEvent(@Nullable String viewPath, @Nullable String message);
}
