/*
 * Base set of web view callbacks whose hooks receive IWebView instead of the platform view. Most
 * hooks do nothing or return false or null, but a few act. The database quota hook grants the
 * requested quota, and the geolocation prompt allows the origin without retaining the choice. The
 * file chooser answers null at once, and onJsTimeout returns true. Three methods are final:
 * onRequestFocus, onPermissionRequestCanceled and the three-argument onShowCustomView. A subclass
 * cannot change them, and they stay empty apart from null checks.
 */
package com.syvonix.lib.applet.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebChromeClient {
    public void onProgressChanged(@NotNull IWebView view, int newProgress) { }

    public void onReceivedTitle(@NotNull IWebView view, @Nullable String title) { }

    public void onReceivedIcon(@NotNull IWebView view, @Nullable Bitmap icon) { }

    public void onReceivedTouchIconUrl(@NotNull IWebView view, @Nullable String url, boolean precomposed) { }

    public final void onRequestFocus(@NotNull IWebView webView) {
        // Throws if webView is null and otherwise does nothing; being final, this hook cannot be
        // given behaviour by a subclass.
        Intrinsics.checkNotNullParameter(webView, "webView");
    }

    public void onCloseWindow(@NotNull IWebView window) { }

    public boolean onCreateWindow(
            @NotNull IWebView view, boolean isDialog, boolean isUserGesture, @NotNull Message resultMsg) {
        // Returning false reports that no new window was created; resultMsg is left untouched.
        return false;
    }

    public void onPermissionRequest(@NotNull PermissionRequest request) { }

    public final void onPermissionRequestCanceled(@NotNull PermissionRequest request) { }

    public boolean onJsAlert(@NotNull IWebView webView, @Nullable String url, @Nullable String message, @NotNull JsResult result) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(result, "result");
        // Returns false without using result; an override that returns true must settle result
        // itself, or the page's dialog stays pending.
        return false;
    }

    public boolean onJsConfirm(@NotNull IWebView webView, @Nullable String url, @Nullable String message, @NotNull JsResult result) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(result, "result");
        return false;
    }

    public boolean onJsPrompt(@NotNull IWebView webView, @Nullable String url, @Nullable String message, @Nullable String defaultValue, @NotNull JsPromptResult result) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(result, "result");
        return false;
    }

    public boolean onJsBeforeUnload(@NotNull IWebView webView, @Nullable String url, @Nullable String message, @NotNull JsResult result) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(result, "result");
        return false;
    }

    @Nullable
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Nullable
    public View getVideoLoadingProgressView() {
        return null;
    }

    public void getVisitedHistory(@NotNull ValueCallback<String[]> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
    }

    public void onExceededDatabaseQuota(@Nullable String url, @Nullable String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, @NotNull WebStorage.QuotaUpdater quotaUpdater) {
        Intrinsics.checkNotNullParameter(quotaUpdater, "quotaUpdater");
        // Grants exactly the requested amount: for a quota of 5,000,000 the updater receives
        // 5,000,000, and estimatedDatabaseSize and totalQuota play no part.
        quotaUpdater.updateQuota(quota);
    }

    public boolean onJsTimeout() {
        return true;
    }

    public void onGeolocationPermissionsHidePrompt() { }

    public void onGeolocationPermissionsShowPrompt(@Nullable String origin, @NotNull GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Grants the origin (allow true) without retaining the choice (retain false), so the same
        // origin can be prompted again; a null origin is passed through as is.
        callback.invoke(origin, true, false);
    }

    public void onHideCustomView() { }

    /**
     * Final and empty, so requestedOrientation is ignored; only the two-argument overload below
     * can be customised.
     */
    public final void onShowCustomView(@NotNull View view, int requestedOrientation, @NotNull android.webkit.WebChromeClient.CustomViewCallback callback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(callback, "callback");
    }

    public void onShowCustomView(@NotNull View view, @NotNull android.webkit.WebChromeClient.CustomViewCallback callback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(callback, "callback");
    }

    public boolean onConsoleMessage(@NotNull ConsoleMessage consoleMessage) {
        Intrinsics.checkNotNullParameter(consoleMessage, "consoleMessage");
        return false;
    }

    public boolean onShowFileChooser(@NotNull IWebView webView, @NotNull ValueCallback<Uri[]> filePathCallback, @NotNull android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        return false;
    }

    public void openFileChooser(@NotNull ValueCallback<Uri> valueCallback, @NotNull String acceptType, @NotNull String capture) {
        Intrinsics.checkNotNullParameter(valueCallback, "valueCallback");
        Intrinsics.checkNotNullParameter(acceptType, "acceptType");
        Intrinsics.checkNotNullParameter(capture, "capture");
        // Answers at once with null, meaning no file was chosen, so the chooser request does not
        // stay open; acceptType and capture are checked for null but not otherwise used.
        valueCallback.onReceiveValue(null);
    }
}
