/*
 * Registers custom tags with the X5 web view so that matching page elements are drawn by native
 * widget clients, and reports to the page which embedded components are supported. Construction
 * calls registerWidgetClients. On an X5 web view that has an extension, it turns the
 * embedded-widget preference on once per process, builds the tag list from embeddedComponents and
 * installs a factory that maps each upper-case tag name to a client. The factory sets the camera
 * and video-player flags that the getters below read. Surfaces are kept per instance under
 * caller-chosen keys.
 */
package com.syvonix.lib.applet.embedded

import android.content.Context
import android.view.Surface
import com.syvonix.lib.applet.canvas.widget.CanvasWidgetClient
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.camera3.CameraEmbeddedClient
import com.syvonix.lib.applet.hole.HoleRenderUtils
import com.syvonix.lib.applet.page.canvas.PrimaryEmbeddedPage
import com.syvonix.lib.applet.page.canvas.SecondaryEmbeddedPage
import com.syvonix.lib.applet.page.components.nativemap.MapUtils
import com.syvonix.lib.applet.page.components.nativemap.client.MapControllerEmbeddedClient
import com.syvonix.lib.applet.page.components.nativemap.client.MapEmbeddedClient
import com.syvonix.lib.applet.embedded.player.LivePlayerClientsManager
import com.syvonix.lib.applet.embedded.player.LivePusherEmbeddedClient
import com.syvonix.lib.applet.embedded.player.VideoEmbeddedClientsManager
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.sdk.WebView

class EmbeddedManager(private val pageCore: PageCore) {

    companion object {
        /**
         * Lives in the companion, so it is shared by every manager in the process; once true,
         * later managers skip the preferences write.
         */
        private var widgetEnabled = false

        /**
         * Drives both the support string and the registered tags, so removing a name here drops
         * its tags and its support entry together.
         */
        val embeddedComponents by lazy { arrayOf("input", "textarea", "video", "livePlayer", "livePusher", "map", "camera", "canvas") }

        // 同层组件就绪事件名
        fun eventNameOf(id: String): String {
            // For example, id "v1" gives "onTongcengWidgetReady_v1".
            return "onTongcengWidgetReady_$id"
        }

        /**
         * For example, map id "m1" gives "map-controller-m1".
         */
        fun getMapControllerId(mapId: String): String {
            return "map-controller-$mapId"
        }

        // 生成各同层组件的支持情况，如 {input: true, map: true, mapController: false}
        private fun buildTongcengSupportValue(): String? {
            val embeddedComponents = embeddedComponents
            if (embeddedComponents.isEmpty()) {
                return null
            }
            val value = StringBuilder()
            value.append("{")
            var hasItem = false
            embeddedComponents.forEach {
                // Blank names are skipped without setting hasItem, so the next real entry still
                // gets no leading comma.
                if (it.isBlank()) {
                    return@forEach
                }
                // Map counts as supported if either the plain map or the controller is; with map
                // false and controller true, this yields "map: true, mapController: true".
                val isItemSupported = if (it == "map") {
                    MapUtils.isMapSupported() || MapUtils.isMapControllerSupported()
                } else {
                    true
                }
                // Keys are written bare, not quoted, so the result is an object-literal string
                // rather than strict JSON, e.g. "{input: true, textarea: true, ...}".
                if (hasItem) {
                    value.append(", $it: $isItemSupported")
                } else {
                    value.append("$it: $isItemSupported")
                }
                if (it == "map") {
                    value.append(", mapController: ${MapUtils.isMapControllerSupported()}")
                }
                hasItem = true
            }
            value.append("}")
            FLog.d("EmbeddedManager", "getIsSupportFinclipTongcengValue: $value")
            return value.toString()
        }

        fun getSupportValue(webView: PageWebView): String? {
            // Hole rendering takes precedence over X5; when neither applies, the page gets null.
            return if (webView.pageCore.getFinAppConfig().isEnableHoleRender) {
                HoleRenderUtils.INSTANCE.toJson()
            } else if (webView.isUseX5Core) {
                buildTongcengSupportValue()
            } else {
                null
            }
        }
    }

    /**
     * Set when a camera client is created, and read through isCameraActive.
     */
    private var cameraActive: Boolean = false
    /**
     * Set when a video player client is created or through setLivePipActive.
     */
    private var livePipActive: Boolean = false

    /**
     * Entries are added and removed only through setSurface.
     */
    private val surfaceMap by lazy { HashMap<String, Surface>() }

    private val pageWebView get() = pageCore.pageWebView

    val activity get() = pageCore.getActivity()

    @JvmName("pageWebViewOfPage")
    fun getPageWebView(): PageWebView = pageWebView

    // An event for the script of the page that the web view shows.
    fun dispatchEvent(webView: PageWebView, event: String, params: String?, viewIds: String?) {
        webView.pageCore.dispatchEvent(event, params)
    }

    val videoEmbeddedClientsManager by lazy { VideoEmbeddedClientsManager() }

    private val livePlayerEmbeddedClientsManager by lazy { LivePlayerClientsManager() }

    /**
     * Registration runs once per manager, at construction, so pageCore.pageWebView must already be
     * available here.
     */
    init {
        registerWidgetClients()
    }

    // 开启X5的EmbeddedWidget框架
    private fun enableX5EmbeddedWidget() {
        // The guard keeps the preferences write to once per process.
        if (widgetEnabled) return

        widgetEnabled = true
        // Stores integer 1 under this key in that preferences file; apply updates memory at once
        // and writes to disk asynchronously.
        pageCore.getActivity().getSharedPreferences("tbs_public_settings", Context.MODE_PRIVATE).let {
            it.edit().run {
                putInt("MTT_CORE_EMBEDDED_WIDGET_ENABLE", 1)
                apply()
            }
        }

        FLog.d("EmbeddedManager", "X5 embedded widget enabled")
    }

    // 根据支持的组件生成要注册的自定义标签
    private fun buildComponentTags(): Array<String> {
        // Video and map each add two tags, so the full component list yields ten tags.
        return mutableListOf<String>().apply {
            embeddedComponents.run {
                if (contains("input")) {
                    add("x-input")
                }

                if (contains("textarea")) {
                    add("x-textarea")
                }

                if (contains("video")) {
                    add("video-player")
                    add("video-controller")
                }

                if (contains("livePlayer")) {
                    add("live-video-player")
                }

                if (contains("livePusher")) {
                    add("live-video-pusher")
                }

                if (contains("map")) {
                    add("map")
                    add("map-controller")
                }

                if (contains("camera")) {
                    add("camera")
                }

                if (contains("canvas")) {
                    add("x-canvas")
                }
            }
        }.toTypedArray()
    }

    private fun registerWidgetClients() {
        // Non-X5 web views get no factory and no preference write.
        if (!pageWebView.isTbsWebView) {
            return
        }

        // The cast relies on isTbsWebView meaning the view is an X5 WebView.
        val wv = pageWebView.getWebView() as WebView
        val extension = wv.x5WebViewExtension
        if (extension == null) {
            FLog.d("EmbeddedManager", "X5 WebViewExtension is null")
            return
        }

        // The flag is written only after a usable extension is confirmed.
        enableX5EmbeddedWidget()

        // createWidgetClient compares against the upper-case forms of the tags built above, so a
        // new tag needs a matching upper-case branch there.
        extension.registerEmbeddedWidget(buildComponentTags(), object : IEmbeddedWidgetClientFactory {
            // 关闭处于画中画模式的推流，并等待其关闭
            private fun closeLivePusherPip() {
                // Runs only when a pusher is in picture-in-picture mode. The close is posted to
                // the UI thread, then this thread sleeps 800 ms so the close can run before the
                // camera client is built. Exceptions, including interruption, are logged and
                // swallowed.
                PlayerWindowManager.getLivePusherInPipMode()?.let {
                    try {
                        pageCore.getActivity().runOnUiThread {
                            PlayerWindowManager.closeLivePusherPipMode(pageCore.host)
                        }
                        Thread.sleep(800)
                    } catch (e: Exception) {
                        FLog.d("EmbeddedManager", "createWidgetClient closeLivePusherPipMode error: ${e.message}")
                    }
                }
            }

            override fun createWidgetClient(tagName: String?, attrs: MutableMap<String, String>?, widget: IEmbeddedWidget?): IEmbeddedWidgetClient? {
                FLog.d("EmbeddedManager", "createWidgetClient $tagName, $attrs, $widget")
                // Without a widget, no client is created.
                if (widget == null) {
                    return null
                }
                val pageCore = pageCore
                // A null attribute map becomes an empty one, so every client gets a non-null map.
                val attrs2 = attrs ?: emptyMap()

                return when {
                    tagName == "X-INPUT" -> PrimaryEmbeddedPage(pageCore, attrs2, widget)
                    tagName == "X-TEXTAREA" -> SecondaryEmbeddedPage(pageCore, attrs2, widget)
                    tagName == "VIDEO-PLAYER" -> {
                        // Creating a video player marks livePipActive true before the client is
                        // built.
                        livePipActive = true
                        videoEmbeddedClientsManager.createVideoPlayerClient(pageCore, attrs2, widget)
                    }
                    tagName == "VIDEO-CONTROLLER" -> {
                        videoEmbeddedClientsManager.createVideoControllerClient(this@EmbeddedManager, pageCore, attrs2, widget)
                    }
                    tagName == "LIVE-VIDEO-PLAYER" -> livePlayerEmbeddedClientsManager.getOrCreateClient(pageCore, attrs2, widget)
                    tagName == "LIVE-VIDEO-PUSHER" -> LivePusherEmbeddedClient(pageCore, attrs2, widget)
                    tagName == "MAP" -> MapEmbeddedClient(pageCore, attrs2, widget)
                    tagName == "MAP-CONTROLLER" -> MapControllerEmbeddedClient(pageCore, attrs2, widget)
                    // The flag is set and any pusher in picture-in-picture mode is closed before
                    // the camera client is constructed.
                    tagName == "camera".toUpperCase() -> {
                        cameraActive = true
                        closeLivePusherPip()
                        CameraEmbeddedClient(pageCore, attrs2, widget)
                    }
                    tagName == "x-canvas".toUpperCase() -> CanvasWidgetClient(pageCore, attrs2, widget)
                    else -> {
                        // Unregistered tags are logged, and null is returned so no native client
                        // backs the element.
                        FLog.e("EmbeddedManager", "createWidgetClient unknown tag: $tagName")
                        null
                    }
                }
            }
        })
    }

    fun isCameraActive(): Boolean {
        return cameraActive
    }

    fun getLivePipActive(): Boolean {
        return livePipActive
    }

    /**
     * Lets callers clear or set the flag that video player creation otherwise sets.
     */
    fun setLivePipActive(livePipActive: Boolean) {
        this.livePipActive = livePipActive
    }

    fun setSurface(key: String, surface: Surface?) {
        // Passing null removes the key, so getSurface then returns null for it.
        if (surface != null) {
            surfaceMap[key] = surface
        } else {
            surfaceMap.remove(key)
        }
    }

    fun getSurface(key: String): Surface? {
        return surfaceMap[key]
    }

}
