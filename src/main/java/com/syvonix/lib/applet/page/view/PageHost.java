/*
 * Contract for a host of text editors. It holds a PageContainer layout and resolves an EditorView
 * either by view path or by page id, and it routes parameters, attributes, input, events, scripts
 * and keyboard requests, several carrying a callback id. It also exposes the scroll position, last
 * active time and session info, and follows the onPause, onResume and onDestroy lifecycle.
 */
package com.syvonix.lib.applet.page.view;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PageHost extends com.syvonix.lib.applet.page.OnScrollListener {

    long getLastActiveTime();

    void setPageCore(@NotNull TextEditor textEditor);

    @NotNull
    PageContainer getTextEditorsLayout();

    /**
     * Both lookups may return null; the two embedded canvas pages differ only in which of them
     * they call.
     */
    @Nullable
    EditorView getPage(@Nullable String viewPath);

    @Nullable
    EditorView getPageById(@Nullable String pageId);

    void setParam(@Nullable String viewPath, @Nullable String data);

    void setAttribute(@Nullable String viewPath, @Nullable String data);

    void updateInput(@Nullable String params, @Nullable String callbackId);

    void updateParam(@Nullable String to, @Nullable String keyPath);

    void setFontScale(@Nullable Float fontScale, @Nullable Integer viewId);

    void dispatchEvent(@Nullable String viewPath, @Nullable String event);

    void evaluateScript(@Nullable String script, @Nullable String callbackId);

    @Nullable
    Pair<Integer, Integer> getSessionInfo();

    void onPause();

    void onResume();

    void onDestroy();

    int getScrollY();

    void setScrollY(int scrollY);

    void reset();

    void clearHistory();

    void showKeyboard(@Nullable String params, @Nullable String callbackId);

    void notifyEvent(@Nullable String viewPath, @Nullable String message);
}
