/*
 * Bridges the X5 web engine to the android.webkit types and this package's dialog-result
 * interfaces, so code written against the platform's settings, history, requests and responses can
 * run on an X5 view. Most converters return a thin wrapper that holds the X5 object it was given
 * and calls through to it on each call, rather than copying its state. Responses are the
 * exception: each is copied once into a new object of the other engine's type. Settings go through
 * an adapter that forwards to X5's settings and keeps a local map for the few values it stores
 * itself. Enum settings cross between the engines by constant name.
 */
package com.syvonix.lib.applet.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts the X5 engine's types to the android.webkit and library types that IWebView's clients
 * take, and the clients' answers back to X5's.
 */
final class WebViewAdapters {

    /**
     * Only static converters live here, so no instance is ever made.
     */
    private WebViewAdapters() {
    }

    /**
     * The returned adapter writes straight through to the given X5 settings, so a change made
     * through it reaches the X5 settings object at once, and later changes made directly on X5
     * show up in the adapter's getters.
     */
    static WebSettings toAndroidSettings(com.tencent.smtt.sdk.WebSettings settings, com.tencent.smtt.sdk.WebView webView) {
        return new SettingsAdapter(settings);
    }

    /**
     * A null list (nothing saved or restored) reads as an empty one.
     */
    static WebBackForwardList toAndroidBackForwardList(com.tencent.smtt.sdk.WebBackForwardList list) {
        // The adapter asks the wrapped X5 list on each call instead of copying its entries up
        // front, so nothing is read at conversion time.
        return new BackForwardListAdapter(list);
    }

    /**
     * The page's answer reaches X5 only through these two calls on the captured result; the
     * wrapper keeps no state of its own, so each cancel or confirm is passed on as it comes.
     */
    static JsResult toAndroidJsResult(final com.tencent.smtt.export.external.interfaces.JsResult result) {
        return new JsResult() {
            @Override
            public void cancel() {
                result.cancel();
            }

            @Override
            public void confirm() {
                result.confirm();
            }
        };
    }

    /**
     * confirm(value) hands the typed text to X5's prompt result, while the no-argument confirm is
     * forwarded as its own call rather than being turned into confirm with a null value.
     */
    static JsPromptResult toAndroidJsPromptResult(final com.tencent.smtt.export.external.interfaces.JsPromptResult result) {
        return new JsPromptResult() {
            @Override
            public void confirm(String value) {
                result.confirm(value);
            }

            @Override
            public void cancel() {
                result.cancel();
            }

            @Override
            public void confirm() {
                result.confirm();
            }
        };
    }

    /**
     * Every getter reads the X5 request at the moment it is called, and the header map is returned
     * as the same object X5 gave, not a copy.
     */
    static WebResourceRequest toAndroidRequest(final com.tencent.smtt.export.external.interfaces.WebResourceRequest request) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return request.getUrl();
            }

            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }

            @Override
            public boolean isRedirect() {
                return request.isRedirect();
            }

            @Override
            public boolean hasGesture() {
                return request.hasGesture();
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
        };
    }

    /**
     * Builds a new platform response from X5's mime type, encoding and body stream; the stream is
     * handed over as the same object, not read or buffered here.
     */
    static WebResourceResponse toAndroidResponse(com.tencent.smtt.export.external.interfaces.WebResourceResponse response) {
        WebResourceResponse r = new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
        // Status and reason are copied only when both are usable: 404 with "Not Found" is copied,
        // while a status of 0, or a null or empty reason, leaves the new response's own default
        // status and reason in place.
        if (response.getStatusCode() > 0 && response.getReasonPhrase() != null && !response.getReasonPhrase().isEmpty()) {
            r.setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
        }
        // Headers are handed over as the same map, after the status step.
        r.setResponseHeaders(response.getResponseHeaders());
        return r;
    }

    /**
     * The reverse copy, for a platform response a client returns that must go back to X5 as X5's
     * own response type.
     */
    static com.tencent.smtt.export.external.interfaces.WebResourceResponse toTbsResponse(WebResourceResponse response) {
        com.tencent.smtt.export.external.interfaces.WebResourceResponse r =
                new com.tencent.smtt.export.external.interfaces.WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
        // A platform response built with the three-argument constructor has no reason phrase, so
        // the X5 response keeps its default status; once a reason is present, the status code is
        // copied with it unchanged, with no range check here.
        if (response.getReasonPhrase() != null) {
            r.setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
        }
        r.setResponseHeaders(response.getResponseHeaders());
        return r;
    }

    /**
     * Presents one X5 history entry as a platform history item by reading through to the wrapped
     * entry on every call.
     */
    private static final class HistoryItemAdapter extends WebHistoryItem {
        private final com.tencent.smtt.sdk.WebHistoryItem item;

        HistoryItemAdapter(com.tencent.smtt.sdk.WebHistoryItem item) {
            this.item = item;
        }

        /**
         * The id comes from the identity of the wrapped X5 entry, so separate adapters around the
         * same entry report the same id, which matters because the list adapter makes a new
         * adapter on each lookup.
         */
        @Override
        public int getId() {
            return System.identityHashCode(item);
        }

        @Override
        public String getUrl() {
            return item.getUrl();
        }

        @Override
        public String getOriginalUrl() {
            return item.getOriginalUrl();
        }

        @Override
        public String getTitle() {
            return item.getTitle();
        }

        @Override
        public Bitmap getFavicon() {
            return item.getFavicon();
        }

        /**
         * A clone wraps the same X5 entry rather than copying it, so it keeps the same id and the
         * same live values.
         */
        @Override
        protected WebHistoryItem clone() {
            return new HistoryItemAdapter(item);
        }
    }

    /**
     * Each getter checks for a null list on every call, since the factory wraps whatever it
     * receives without checking it first.
     */
    private static final class BackForwardListAdapter extends WebBackForwardList {
        private final com.tencent.smtt.sdk.WebBackForwardList list;

        BackForwardListAdapter(com.tencent.smtt.sdk.WebBackForwardList list) {
            this.list = list;
        }

        @Override
        public WebHistoryItem getCurrentItem() {
            // Each lookup wraps the X5 entry in a new adapter, so two calls give different adapter
            // objects for one entry while getId still matches for both; a null entry stays null.
            com.tencent.smtt.sdk.WebHistoryItem item = list == null ? null : list.getCurrentItem();
            return item == null ? null : new HistoryItemAdapter(item);
        }

        @Override
        public int getCurrentIndex() {
            // With no list, -1 stands for no current entry, in step with a size of 0 below.
            return list == null ? -1 : list.getCurrentIndex();
        }

        @Override
        public WebHistoryItem getItemAtIndex(int index) {
            // The index is passed to X5 as given, with no bounds check here; a null from X5, like
            // a missing list, yields null rather than an adapter.
            com.tencent.smtt.sdk.WebHistoryItem item = list == null ? null : list.getItemAtIndex(index);
            return item == null ? null : new HistoryItemAdapter(item);
        }

        @Override
        public int getSize() {
            return list == null ? 0 : list.getSize();
        }

        @Override
        protected WebBackForwardList clone() {
            // A clone shares the same X5 list, a null list included, so it behaves exactly like
            // the original.
            return new BackForwardListAdapter(list);
        }
    }

    /**
     * Each setting goes to the X5 settings; the few that X5 has no call for are kept here, so a
     * value set is the value read.
     */
    @SuppressWarnings("deprecation")
    private static final class SettingsAdapter extends WebSettings {
        /**
         * The X5 settings that most setters and getters forward to directly.
         */
        private final com.tencent.smtt.sdk.WebSettings settings;
        /**
         * Keyed by setting name, this holds the values kept on this side: those X5 gets no call
         * for, plus the two file-URL access flags, which are both forwarded and recorded. Each key
         * is written only by its own setter with one value type, so the Boolean and Integer casts
         * in the getters match what was stored.
         */
        private final Map<String, Object> values = new HashMap<>();

        SettingsAdapter(com.tencent.smtt.sdk.WebSettings settings) {
            this.settings = settings;
        }

        @Override
        public void setNavDump(boolean value) {
            settings.setNavDump(value);
        }
    
        @Override
        public boolean getNavDump() {
            return settings.getNavDump();
        }
    
        @Override
        public void setSupportZoom(boolean value) {
            settings.setSupportZoom(value);
        }
    
        @Override
        public boolean supportZoom() {
            return settings.supportZoom();
        }
    
        @Override
        public void setMediaPlaybackRequiresUserGesture(boolean value) {
            settings.setMediaPlaybackRequiresUserGesture(value);
        }
    
        @Override
        public boolean getMediaPlaybackRequiresUserGesture() {
            return settings.getMediaPlaybackRequiresUserGesture();
        }
    
        @Override
        public void setBuiltInZoomControls(boolean value) {
            settings.setBuiltInZoomControls(value);
        }
    
        @Override
        public boolean getBuiltInZoomControls() {
            return settings.getBuiltInZoomControls();
        }
    
        @Override
        public void setDisplayZoomControls(boolean value) {
            settings.setDisplayZoomControls(value);
        }
    
        @Override
        public boolean getDisplayZoomControls() {
            return settings.getDisplayZoomControls();
        }
    
        @Override
        public void setAllowFileAccess(boolean value) {
            settings.setAllowFileAccess(value);
        }
    
        @Override
        public boolean getAllowFileAccess() {
            return settings.getAllowFileAccess();
        }
    
        @Override
        public void setAllowContentAccess(boolean value) {
            settings.setAllowContentAccess(value);
        }
    
        @Override
        public boolean getAllowContentAccess() {
            return settings.getAllowContentAccess();
        }
    
        @Override
        public void setLoadWithOverviewMode(boolean value) {
            settings.setLoadWithOverviewMode(value);
        }
    
        @Override
        public boolean getLoadWithOverviewMode() {
            return settings.getLoadWithOverviewMode();
        }
    
        @Override
        public void setEnableSmoothTransition(boolean value) {
            settings.setEnableSmoothTransition(value);
        }
    
        @Override
        public boolean enableSmoothTransition() {
            return settings.enableSmoothTransition();
        }
    
        @Override
        public void setUseWebViewBackgroundForOverscrollBackground(boolean value) {
            settings.setUseWebViewBackgroundForOverscrollBackground(value);
        }
    
        @Override
        public boolean getUseWebViewBackgroundForOverscrollBackground() {
            return settings.getUseWebViewBackgroundForOverscrollBackground();
        }
    
        @Override
        public void setSaveFormData(boolean value) {
            settings.setSaveFormData(value);
        }
    
        @Override
        public boolean getSaveFormData() {
            return settings.getSaveFormData();
        }
    
        @Override
        public void setSavePassword(boolean value) {
            settings.setSavePassword(value);
        }
    
        @Override
        public boolean getSavePassword() {
            return settings.getSavePassword();
        }
    
        @Override
        public void setTextZoom(int value) {
            settings.setTextZoom(value);
        }
    
        @Override
        public int getTextZoom() {
            return settings.getTextZoom();
        }
    
        @Override
        public void setAcceptThirdPartyCookies(boolean value) {
            // Stored only and never passed to the X5 settings; the getter returns false until this
            // is called.
            values.put("AcceptThirdPartyCookies", value);
        }
    
        @Override
        public boolean getAcceptThirdPartyCookies() {
            Object v = values.get("AcceptThirdPartyCookies"); return v == null ? false : (Boolean) v;
        }
    
        @Override
        public void setDefaultZoom(android.webkit.WebSettings.ZoomDensity value) {
            // Enum values cross by constant name: a platform value such as MEDIUM maps to X5's
            // constant with the same name. A name X5's enum lacks makes valueOf throw
            // IllegalArgumentException, and a null value throws before the lookup.
            settings.setDefaultZoom(com.tencent.smtt.sdk.WebSettings.ZoomDensity.valueOf(value.name()));
        }
    
        @Override
        public android.webkit.WebSettings.ZoomDensity getDefaultZoom() {
            // A null from X5 is passed back as null; otherwise X5's constant name is looked up in
            // the platform enum in the same way, with the same exception for a name the platform
            // lacks.
            com.tencent.smtt.sdk.WebSettings.ZoomDensity v = settings.getDefaultZoom(); return v == null ? null : android.webkit.WebSettings.ZoomDensity.valueOf(v.name());
        }
    
        @Override
        public void setLightTouchEnabled(boolean value) {
            settings.setLightTouchEnabled(value);
        }
    
        @Override
        public boolean getLightTouchEnabled() {
            return settings.getLightTouchEnabled();
        }
    
        @Override
        public void setUserAgent(int value) {
            // Stored only, with no X5 call; getUserAgent returns 0 until this is called.
            values.put("UserAgent", value);
        }
    
        @Override
        public int getUserAgent() {
            Object v = values.get("UserAgent"); return v == null ? 0 : (Integer) v;
        }
    
        @Override
        public void setUseWideViewPort(boolean value) {
            settings.setUseWideViewPort(value);
        }
    
        @Override
        public boolean getUseWideViewPort() {
            return settings.getUseWideViewPort();
        }
    
        @Override
        public void setSupportMultipleWindows(boolean value) {
            settings.setSupportMultipleWindows(value);
        }
    
        @Override
        public boolean supportMultipleWindows() {
            return settings.supportMultipleWindows();
        }
    
        @Override
        public void setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm value) {
            // The layout choice crosses by constant name like zoom density, so platform NORMAL
            // goes to X5's constant named NORMAL.
            settings.setLayoutAlgorithm(com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.valueOf(value.name()));
        }
    
        @Override
        public android.webkit.WebSettings.LayoutAlgorithm getLayoutAlgorithm() {
            com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm v = settings.getLayoutAlgorithm(); return v == null ? null : android.webkit.WebSettings.LayoutAlgorithm.valueOf(v.name());
        }
    
        @Override
        public void setStandardFontFamily(String value) {
            settings.setStandardFontFamily(value);
        }
    
        @Override
        public String getStandardFontFamily() {
            return settings.getStandardFontFamily();
        }
    
        @Override
        public void setFixedFontFamily(String value) {
            settings.setFixedFontFamily(value);
        }
    
        @Override
        public String getFixedFontFamily() {
            return settings.getFixedFontFamily();
        }
    
        @Override
        public void setSansSerifFontFamily(String value) {
            settings.setSansSerifFontFamily(value);
        }
    
        @Override
        public String getSansSerifFontFamily() {
            return settings.getSansSerifFontFamily();
        }
    
        @Override
        public void setSerifFontFamily(String value) {
            settings.setSerifFontFamily(value);
        }
    
        @Override
        public String getSerifFontFamily() {
            return settings.getSerifFontFamily();
        }
    
        @Override
        public void setCursiveFontFamily(String value) {
            settings.setCursiveFontFamily(value);
        }
    
        @Override
        public String getCursiveFontFamily() {
            return settings.getCursiveFontFamily();
        }
    
        @Override
        public void setFantasyFontFamily(String value) {
            settings.setFantasyFontFamily(value);
        }
    
        @Override
        public String getFantasyFontFamily() {
            return settings.getFantasyFontFamily();
        }
    
        @Override
        public void setMinimumFontSize(int value) {
            settings.setMinimumFontSize(value);
        }
    
        @Override
        public int getMinimumFontSize() {
            return settings.getMinimumFontSize();
        }
    
        @Override
        public void setMinimumLogicalFontSize(int value) {
            settings.setMinimumLogicalFontSize(value);
        }
    
        @Override
        public int getMinimumLogicalFontSize() {
            return settings.getMinimumLogicalFontSize();
        }
    
        @Override
        public void setDefaultFontSize(int value) {
            settings.setDefaultFontSize(value);
        }
    
        @Override
        public int getDefaultFontSize() {
            return settings.getDefaultFontSize();
        }
    
        @Override
        public void setDefaultFixedFontSize(int value) {
            settings.setDefaultFixedFontSize(value);
        }
    
        @Override
        public int getDefaultFixedFontSize() {
            return settings.getDefaultFixedFontSize();
        }
    
        @Override
        public void setLoadsImagesAutomatically(boolean value) {
            settings.setLoadsImagesAutomatically(value);
        }
    
        @Override
        public boolean getLoadsImagesAutomatically() {
            return settings.getLoadsImagesAutomatically();
        }
    
        @Override
        public void setBlockNetworkImage(boolean value) {
            settings.setBlockNetworkImage(value);
        }
    
        @Override
        public boolean getBlockNetworkImage() {
            return settings.getBlockNetworkImage();
        }
    
        @Override
        public void setBlockNetworkLoads(boolean value) {
            settings.setBlockNetworkLoads(value);
        }
    
        @Override
        public boolean getBlockNetworkLoads() {
            return settings.getBlockNetworkLoads();
        }
    
        @Override
        public void setJavaScriptEnabled(boolean value) {
            settings.setJavaScriptEnabled(value);
        }
    
        @Override
        public void setAllowUniversalAccessFromFileURLs(boolean value) {
            settings.setAllowUniversalAccessFromFileURLs(value);
            // Recorded as well as forwarded, because the getter for this flag reads the recorded
            // value instead of asking X5.
            values.put("AllowUniversalAccessFromFileURLs", value);
        }
    
        @Override
        public void setAllowFileAccessFromFileURLs(boolean value) {
            settings.setAllowFileAccessFromFileURLs(value);
            // Recorded for the same reason as the universal-access flag above, so its getter
            // returns what was last set here.
            values.put("AllowFileAccessFromFileURLs", value);
        }
    
        @Override
        public void setPluginsEnabled(boolean value) {
            settings.setPluginsEnabled(value);
        }
    
        @Override
        public void setPluginState(android.webkit.WebSettings.PluginState value) {
            // Plugin state crosses by constant name, so ON_DEMAND goes to X5's constant with that
            // name; a null value throws before the lookup.
            settings.setPluginState(com.tencent.smtt.sdk.WebSettings.PluginState.valueOf(value.name()));
        }
    
        @Override
        public void setDatabasePath(String value) {
            settings.setDatabasePath(value);
        }
    
        @Override
        public void setGeolocationDatabasePath(String value) {
            settings.setGeolocationDatabasePath(value);
        }
    
        @Override
        public void setDatabaseEnabled(boolean value) {
            settings.setDatabaseEnabled(value);
        }
    
        @Override
        public void setDomStorageEnabled(boolean value) {
            settings.setDomStorageEnabled(value);
        }
    
        @Override
        public boolean getDomStorageEnabled() {
            return settings.getDomStorageEnabled();
        }
    
        @Override
        public String getDatabasePath() {
            return settings.getDatabasePath();
        }
    
        @Override
        public boolean getDatabaseEnabled() {
            return settings.getDatabaseEnabled();
        }
    
        @Override
        public void setGeolocationEnabled(boolean value) {
            settings.setGeolocationEnabled(value);
        }
    
        @Override
        public boolean getJavaScriptEnabled() {
            return settings.getJavaScriptEnabled();
        }
    
        @Override
        public boolean getAllowUniversalAccessFromFileURLs() {
            // Reads the value recorded by the setter rather than X5's, so before any set it
            // returns false whatever X5 itself may hold.
            Object v = values.get("AllowUniversalAccessFromFileURLs"); return v == null ? false : (Boolean) v;
        }
    
        @Override
        public boolean getAllowFileAccessFromFileURLs() {
            Object v = values.get("AllowFileAccessFromFileURLs"); return v == null ? false : (Boolean) v;
        }
    
        @Override
        public boolean getPluginsEnabled() {
            return settings.getPluginsEnabled();
        }
    
        @Override
        public android.webkit.WebSettings.PluginState getPluginState() {
            // A null from X5 comes back as null; any other state is looked up by name in the
            // platform enum.
            com.tencent.smtt.sdk.WebSettings.PluginState v = settings.getPluginState(); return v == null ? null : android.webkit.WebSettings.PluginState.valueOf(v.name());
        }
    
        @Override
        public void setJavaScriptCanOpenWindowsAutomatically(boolean value) {
            settings.setJavaScriptCanOpenWindowsAutomatically(value);
        }
    
        @Override
        public boolean getJavaScriptCanOpenWindowsAutomatically() {
            return settings.getJavaScriptCanOpenWindowsAutomatically();
        }
    
        @Override
        public void setDefaultTextEncodingName(String value) {
            settings.setDefaultTextEncodingName(value);
        }
    
        @Override
        public String getDefaultTextEncodingName() {
            return settings.getDefaultTextEncodingName();
        }
    
        @Override
        public void setUserAgentString(String value) {
            settings.setUserAgentString(value);
        }
    
        @Override
        public String getUserAgentString() {
            return settings.getUserAgentString();
        }
    
        @Override
        public void setNeedInitialFocus(boolean value) {
            settings.setNeedInitialFocus(value);
        }
    
        @Override
        public void setRenderPriority(android.webkit.WebSettings.RenderPriority value) {
            // Crosses by constant name like the other enums; the value has no getter on this
            // adapter.
            settings.setRenderPriority(com.tencent.smtt.sdk.WebSettings.RenderPriority.valueOf(value.name()));
        }
    
        @Override
        public void setCacheMode(int value) {
            // The int mode is passed to X5 unchanged, so it counts on X5 reading the same numbers
            // as the platform's cache-mode constants.
            settings.setCacheMode(value);
        }
    
        @Override
        public int getCacheMode() {
            return settings.getCacheMode();
        }
    
        @Override
        public void setMixedContentMode(int value) {
            settings.setMixedContentMode(value);
        }
    
        @Override
        public int getMixedContentMode() {
            return settings.getMixedContentMode();
        }
    
        @Override
        public void setVideoOverlayForEmbeddedEncryptedVideoEnabled(boolean value) {
            // Stored only and never passed to X5; the getter returns false until this is called.
            values.put("VideoOverlayForEmbeddedEncryptedVideoEnabled", value);
        }
    
        @Override
        public boolean getVideoOverlayForEmbeddedEncryptedVideoEnabled() {
            Object v = values.get("VideoOverlayForEmbeddedEncryptedVideoEnabled"); return v == null ? false : (Boolean) v;
        }
    
        @Override
        public void setOffscreenPreRaster(boolean value) {
            // Stored only; reading it before any set gives false.
            values.put("OffscreenPreRaster", value);
        }
    
        @Override
        public boolean getOffscreenPreRaster() {
            Object v = values.get("OffscreenPreRaster"); return v == null ? false : (Boolean) v;
        }
    
        @Override
        public void setSafeBrowsingEnabled(boolean value) {
            settings.setSafeBrowsingEnabled(value);
        }
    
        @Override
        public boolean getSafeBrowsingEnabled() {
            return settings.getSafeBrowsingEnabled();
        }
    
        @Override
        public void setDisabledActionModeMenuItems(int value) {
            // The flags are stored as given, with no check of which bits are set, and nothing is
            // passed to X5.
            values.put("DisabledActionModeMenuItems", value);
        }
    
        @Override
        public int getDisabledActionModeMenuItems() {
            // Before any set this returns 0, which is also the value a caller reads back after
            // storing 0.
            Object v = values.get("DisabledActionModeMenuItems"); return v == null ? 0 : (Integer) v;
        }
    }
}
