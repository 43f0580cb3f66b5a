/*
 * Abstraction over a web view that mirrors the platform WebView surface: navigation, loading,
 * saved history state, settings, zoom, scrolling, lifecycle, JavaScript interfaces and queries
 * about which engine backs the view. It also extends the JS bridge sender contract. The three
 * direct bridge senders call IJSBridgeEventSender.DefaultImpls themselves. The three event senders
 * and the view id route through static methods of the nested WebViewHelper, which call the
 * matching DefaultImpls method or hashCode. Chrome callbacks use the project's own
 * WebChromeClient, whose hooks receive an IWebView rather than the platform view.
 */
package com.syvonix.lib.applet.webview;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;

import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWebView extends IJSBridgeEventSender {
    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();

    boolean canGoBackOrForward(int steps);

    void goBackOrForward(int steps);

    boolean pageUp(boolean top);

    boolean pageDown(boolean bottom);

    void clearView();

    void freeMemory();

    void clearCache(boolean includeDiskFiles);

    void clearFormData();

    @NotNull
    WebBackForwardList copyBackForwardList();

    @Nullable
    WebBackForwardList restoreState(@NotNull Bundle inState);

    @Nullable
    WebBackForwardList saveState(@NotNull Bundle outState);

    void loadUrl(@NotNull String url);

    void loadUrl(@NotNull String url, @NotNull Map<String, String> additionalHttpHeaders);

    void postUrl(@NotNull String url, @NotNull byte[] postData);

    void loadData(@NotNull String data, @Nullable String mimeType, @Nullable String encoding);

    void loadDataWithBaseURL(
            @Nullable String baseUrl,
            @NotNull String data,
            @Nullable String mimeType,
            @Nullable String encoding,
            @Nullable String historyUrl);

    void saveWebArchive(@NotNull String filename);

    void saveWebArchive(@NotNull String basename, boolean autoname, @NotNull ValueCallback<String> callback);

    void stopLoading();

    void reload();

    void clearHistory();

    void clearSslPreferences();

    void savePassword(@NotNull String host, @NotNull String username, @NotNull String password);

    void setHttpAuthUsernamePassword(@Nullable String host, @Nullable String realm, @Nullable String username, @Nullable String password);

    /**
     * The nullable annotation applies to the array type, so the method may return null instead of
     * an array; the annotation says nothing about the String elements.
     */
    String @Nullable [] getHttpAuthUsernamePassword(@Nullable String host, @Nullable String realm);

    void destroy();

    void requestImageRef(@NotNull Message msg);

    @Nullable
    String getUrl();

    @Nullable
    String getOriginalUrl();

    @Nullable
    String getTitle();

    @Nullable
    Bitmap getFavicon();

    int getProgress();

    int getContentHeight();

    @Nullable
    Picture capturePicture();

    boolean getRendererPriorityWaivedWhenNotVisible();

    int getRendererRequestedPriority();

    int getWebScrollX();

    int getWebScrollY();

    @NotNull
    WebSettings getSettings();

    @Nullable
    Object createPrintDocumentAdapter(@NotNull String documentName);

    boolean isPrivateBrowsingEnabled();

    float getScale();

    void setInitialScale(int scale);

    void invokeZoomPicker();

    /**
     * Declared non-null, but the extra carried by the returned result may still be null.
     */
    @NotNull
    HitTestResult hitTestResult();

    void requestFocusNodeHref(@Nullable Message msg);

    void documentHasImages(@NotNull Message response);

    boolean isDestroyed();

    boolean overlayHorizontalScrollbar();

    boolean overlayVerticalScrollbar();

    int getVisibleTitleHeight();

    @Nullable
    SslCertificate getCertificate();

    void setCertificate(@Nullable SslCertificate certificate);

    void setScrollBarStyle(int style);

    void addToInnerView(@NotNull View view, int width, int height);

    void addToInnerView(@NotNull View view, @NotNull ViewGroup.LayoutParams layoutParams);

    void onPause();

    void onResume();

    void pauseTimers();

    void resumeTimers();

    void setDownloadListener(@Nullable DownloadListener listener);

    void setPictureListener(@Nullable android.webkit.WebView.PictureListener listener);

    /**
     * Exposes the object to page JavaScript under the given name; removeJavascriptInterface takes
     * that same name to remove it.
     */
    void addJavascriptInterface(@NotNull Object window, @NotNull String name);

    void removeJavascriptInterface(@NotNull String name);

    void flingScroll(int vx, int vy);

    /**
     * The id is this instance's hashCode, taken through WebViewHelper. An implementation that
     * overrides hashCode therefore changes its view id, and two views can share an id when their
     * hash codes collide.
     */
    default int getViewId() {
        return WebViewHelper.getIdentityHash(this);
    }

    /*
     * The bridge senders of IJSBridgeEventSender, as this Java interface's own defaults: a Kotlin
     * class implementing IWebView finds them here (it does not reach the Kotlin interface's bodies
     * through a Java one).
     */
    @Override
    default void sendToServiceJSBridge(@Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
        // Passes this view as the receiver argument of the Kotlin default body and forwards the
        // other four arguments unchanged, nulls included.
        IJSBridgeEventSender.DefaultImpls.sendToServiceJSBridge(this, event, params, webViewId, callback);
    }

    @Override
    default void sendToPageJSBridge(@Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
        IJSBridgeEventSender.DefaultImpls.sendToPageJSBridge(this, event, params, webViewId, callback);
    }

    @Override
    default void sendToWebJSBridge(@Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
        IJSBridgeEventSender.DefaultImpls.sendToWebJSBridge(this, event, params, webViewId, callback);
    }

    @Override
    default void sendEvent(@Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
        // Unlike the three senders above, the event variants go through WebViewHelper, which
        // forwards the same five values to the matching DefaultImpls method.
        WebViewHelper.sendEvent(this, event, params, webViewId, callback);
    }

    @Override
    default void sendEventDeferred(@Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
        WebViewHelper.sendEventDeferred(this, event, params, webViewId, callback);
    }

    @Override
    default void sendEventImmediate(@Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
        WebViewHelper.sendEventImmediate(this, event, params, webViewId, callback);
    }

    void setScrollBarEnabled(boolean horizontal, boolean vertical);

    @Nullable
    WebChromeClient getWebChromeClient();

    void setWebChromeClient(@Nullable WebChromeClient client);

    @Nullable
    WebViewClient getWebViewClient();

    void setWebViewClient(@Nullable WebViewClient client);

    void setNetworkAvailable(boolean networkUp);

    boolean isTbsWebView();

    boolean zoomIn();

    boolean zoomOut();

    void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible);

    /**
     * Takes the nested ScrollChangedListener, not the OnScrollListener used by OrientationSource;
     * null is allowed by the annotation.
     */
    void setOnScrollListener(@Nullable ScrollChangedListener l);

    void setMapTrackballToArrowKeys(boolean setMap);

    void setHorizontalScrollbarOverlay(boolean flag);

    void setVerticalScrollbarOverlay(boolean flag);

    void setWebViewShouldBeTouched(boolean shouldBeTouched);

    boolean isWebViewShouldBeTouched();

    boolean canZoomOut();

    boolean canZoomIn();

    @NotNull
    View getWebView();

    boolean isUseX5Core();

    void setDestroyed(boolean isDestroyed);

    @NotNull
    View getInnerView();

    /**
     * Receives the new scroll offsets first, then the previous ones, each pair given as X before
     * Y.
     */
    interface ScrollChangedListener {
        void onScrollChanged(int scrollX, int scrollY, int paramOldX, int paramOldY);
    }

    /**
     * Stateless holder of static forwarders used by the interface's default methods; each
     * forwarder takes the view explicitly as its first argument.
     */
    final class WebViewHelper {
        public static void sendEvent(IWebView iWebView, @Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
            IJSBridgeEventSender.DefaultImpls.sendEvent(iWebView, event, params, webViewId, callback);
        }

        public static void sendEventDeferred(IWebView iWebView, @Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
            IJSBridgeEventSender.DefaultImpls.sendEventDeferred(iWebView, event, params, webViewId, callback);
        }

        public static void sendEventImmediate(IWebView iWebView, @Nullable String event, @Nullable String params, @Nullable Integer webViewId, @Nullable ValueCallback<String> callback) {
            IJSBridgeEventSender.DefaultImpls.sendEventImmediate(iWebView, event, params, webViewId, callback);
        }

        /**
         * Uses the view's own hashCode rather than System.identityHashCode, so an implementation's
         * hashCode override decides the id that getViewId reports.
         */
        public static int getIdentityHash(IWebView iWebView) {
            return iWebView.hashCode();
        }
    }
}
