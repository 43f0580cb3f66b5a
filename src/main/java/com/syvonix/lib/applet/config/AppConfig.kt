package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONException
import org.json.JSONObject
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import java.io.File
import org.json.JSONArray

/**
 * A running applet's own configuration (its app.json) and where its files are: the unpacked
 * source under its framework version, and its finfile:// folders (usr, temp, store).
 */
class AppConfig(
    val appId: String,
    val finAppletStoreName: String,
    val frameworkVersion: String
) {
    /** The page the applet opens at (app.json's entry page, else its first page). */
    var rootPath: String = ""

    fun getMiniAppSourcePath(context: Context): String =
        StorageUtil.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId).absolutePath

    /** A file of the applet's package as unpacked (a path inside its source folder). */
    fun getMiniAppSourcePendingFile(context: Context, path: String): File =
        File(getMiniAppSourcePath(context), path.removePrefix("/"))

    /** The file a finfile:// path or a package path names. */
    fun getLocalFile(context: Context, path: String): File =
        if (path.startsWith("finfile://")) File(getLocalFileAbsolutePath(context, path))
        else getMiniAppSourcePendingFile(context, path)

    /** The unpacked framework this applet runs on. */
    fun getFrameworkDir(context: Context): File =
        StorageUtil.getFrameworkDir(context, finAppletStoreName, frameworkVersion)

    /** The framework's stream package, for a framework served from it while it loads. */
    fun getStreamLoadFrameworkFile(context: Context): File =
        File(StorageUtil.getFrameworkDir(context, finAppletStoreName), "framework-$frameworkVersion${StorageUtil.STREAMPACKAGE_FILE_SUFFIX}")

    /** A game's game.json and game.js, in its source folder. */
    fun getGameJsonFile(context: Context): File = getMiniAppSourcePendingFile(context, "game.json")

    fun getGameJsFile(context: Context): File = getMiniAppSourcePendingFile(context, "game.js")

    /** The framework's frame page for games. */
    fun getFrameworkGameFrameHtml(context: Context): File = File(getFrameworkDir(context), "game-frame.html")

    fun getLocalFileAbsolutePath(context: Context, finFilePath: String): String =
        AbsAppletDirProvider.convertFinFilePath(context, this, finFilePath)

    /** app.json's preloadRule by page path (without a leading "/"), as initConfig reads it. */
    var preloadRule: Map<String, PreloadRuleItem> = emptyMap()

    /** app.json's plugins: each alias to its plugin's provider id, as initConfig reads them. */
    var plugins: Map<String, String> = emptyMap()

    /** The preload rule of a page ("/pages/a/index.html?x=1" finds "pages/a/index"); null when it has none. */
    fun getPreloadRuleItem(pagePath: String?): PreloadRuleItem? {
        val path = pagePath?.substringBefore('?')?.removePrefix("/") ?: return null
        return preloadRule[path] ?: preloadRule[path.removeSuffix(".html")]
    }

    /**
     * A plugin page "plugin://<alias>/<page>" as the folder its plugin is unpacked in names it,
     * "__plugin__/<provider>/<page>"; any other path (or an unknown alias) as it is.
     */
    fun replacePluginUrl(url: String): String {
        if (!url.startsWith("plugin://")) {
            return url
        }
        val alias = url.removePrefix("plugin://").substringBefore('/')
        val provider = plugins[alias] ?: return url
        return "__plugin__/$provider/" + url.removePrefix("plugin://$alias").removePrefix("/")
    }

    /** The applet's configuration as its service (or its web.json) handed it to initConfig; empty before. */
    @Volatile
    var configJson: JSONObject = JSONObject()
        private set

    /** Set once initConfig has read the configuration. */
    @Volatile
    var isInitialized: Boolean = false
        private set

    private val onInitializeCallbacks = mutableListOf<() -> Unit>()

    /** Screenshots and recordings of the applet's window are allowed, unless its configuration says "enableScreenShot": false. */
    val enableScreenShot: Boolean
        get() = configJson.optBoolean("enableScreenShot", true)

    /** The applet follows the system's dark mode (its configuration's "darkmode"). */
    val darkMode: Boolean
        get() = configJson.optBoolean("darkmode", false)

    /** The page shown first is not the root page, so its navigation bar offers the way home. */
    @Volatile
    var showBackToHomePage: Boolean = false

    /** The path names the root page, with or without its leading "/" and its ".html". */
    fun isRootPath(path: String): Boolean =
        path.removePrefix("/").removeSuffix(".html") == rootPath.removePrefix("/").removeSuffix(".html")

    /**
     * Takes the applet's configuration (a JSON object; a missing or unreadable one counts as
     * empty), with its preload rules (by page) and its plugins (each alias to its provider). The
     * root page is the store's entry page when it names one (the package of that page is the one
     * loaded first), else the configuration's "entryPagePath", else its first page; with none of
     * them the root page stays as it was. Then runs the callbacks waiting for it.
     */
    fun initConfig(context: Context, host: Host, config: String?) {
        configJson = try {
            if (config.isNullOrBlank()) JSONObject() else JSONObject(config)
        } catch (e: JSONException) {
            FLog.e("AppConfig", "initConfig $appId: ${e.message}")
            JSONObject()
        }
        preloadRule = configJson.optJSONObject("preloadRule")?.let { rules ->
            rules.keys().asSequence().mapNotNull { page ->
                val rule = rules.optJSONObject(page) ?: return@mapNotNull null
                val packages = rule.optJSONArray("packages") ?: JSONArray()
                page.removePrefix("/") to PreloadRuleItem(
                    rule.optString("network").takeIf { it.isNotEmpty() },
                    (0 until packages.length()).map { packages.optString(it) }
                )
            }.toMap()
        } ?: emptyMap()
        plugins = configJson.optJSONObject("plugins")?.let { all ->
            all.keys().asSequence().mapNotNull { alias ->
                all.optJSONObject(alias)?.optString("provider")?.takeIf { it.isNotEmpty() }?.let { alias to it }
            }.toMap()
        } ?: emptyMap()
        val entryPage = host.finAppInfo.packageConfig?.entryPagePath?.takeIf { it.isNotBlank() }
            ?: configJson.optString("entryPagePath").takeIf { it.isNotBlank() }
            ?: configJson.optJSONArray("pages")?.optString(0)?.takeIf { it.isNotBlank() }
        if (entryPage != null) {
            rootPath = entryPage.removePrefix("/").removeSuffix(".html")
        }
        val callbacks = synchronized(onInitializeCallbacks) {
            isInitialized = true
            onInitializeCallbacks.toList().also { onInitializeCallbacks.clear() }
        }
        callbacks.forEach { it() }
    }

    /** Runs the callback once the configuration is read: at once when it already is. */
    fun addOnInitializeCallback(callback: () -> Unit) {
        val runNow = synchronized(onInitializeCallbacks) {
            if (!isInitialized) onInitializeCallbacks.add(callback)
            isInitialized
        }
        if (runNow) {
            callback()
        }
    }

    companion object {
        /**
         * The page path of a URL: no query, no ".html"; keepSlash keeps a leading "/".
         * Example: "/pages/a.html?x=1" gives "pages/a" ("/pages/a" with keepSlash).
         */
        @JvmStatic
        @JvmOverloads
        fun getPath(url: String, keepSlash: Boolean = false): String {
            val path = url.substringBefore("?").removeSuffix(".html")
            return if (keepSlash) path else path.removePrefix("/")
        }
    }

    /** The configuration's tabBar ("list" of pagePath/text, its colours); empty when it has none. */
    fun getTabBar(): JSONObject = configJson.optJSONObject("tabBar") ?: JSONObject()

    fun getTabBarList(): JSONArray = getTabBar().optJSONArray("list") ?: JSONArray()

    /** The applet draws its own tab bar (tabBar.custom): the SDK's tab bar APIs leave it alone. */
    fun isCustomTabBar(): Boolean = getTabBar().optBoolean("custom")

    /** The path is one of the tab bar's pages. */
    fun isTabBarPage(path: String?): Boolean {
        val page = pageKey(path)
        val list = getTabBarList()
        return (0 until list.length()).any { pageKey(list.optJSONObject(it)?.optString("pagePath")) == page }
    }

    /** The page's window, else the global one, enables pull-down refresh. */
    fun isEnablePullDownRefresh(path: String?): Boolean {
        val key = "enablePullDownRefresh"
        val pageWindow = getPageWindow(path)
        if (pageWindow != null && pageWindow.has(key)) {
            return pageWindow.optBoolean(key)
        }
        return getGlobalWindow()?.optBoolean(key) ?: false
    }

    /** The global window's navigationStyle: "default" (the SDK's bar), "custom"/"customV2" or "hide". */
    val windowNavigationStyle: String
        get() = getWindowValue(null, "navigationStyle") ?: "default"

    /** The global window asks for the whole screen ("fullscreen": true). */
    val windowFullscreen: Boolean
        get() = getWindowValue(null, "fullscreen") == "true"

    fun isHideNavigationBarMoreButton(path: String?): Boolean = getWindowValue(path, "hideNavigationBarMoreButton") == "true"

    fun isHideNavigationBarCloseButton(path: String?): Boolean = getWindowValue(path, "hideNavigationBarCloseButton") == "true"

    /** The page's window setting, else the global window's; null when neither has it. */
    internal fun getWindowValue(path: String?, key: String): String? {
        val pageWindow = getPageWindow(path)
        if (pageWindow != null && pageWindow.has(key)) {
            return pageWindow.optString(key)
        }
        val globalWindow = getGlobalWindow()
        return if (globalWindow != null && globalWindow.has(key)) globalWindow.optString(key) else null
    }

    /** The page's backgroundColor (white when not set). */
    fun getBackgroundColor(context: Context, path: String?): Int =
        ColorUtil.parseColor(getWindowValue(path, "backgroundColor") ?: "#ffffff")

    /** The colour of the pull-down refresh text: "#99ffffff" for a "light" backgroundTextStyle, else dark. */
    fun getBackgroundTextStyle(context: Context, path: String?): String =
        if (getWindowValue(path, "backgroundTextStyle") == "light") "#99ffffff" else "#99000000"

    /** The page's pageOrientation ("portrait" when not set). */
    fun getPageOrientation(path: String?): String = getWindowValue(path, "pageOrientation") ?: "portrait"

    fun getNavigationBarTitleText(path: String?): String = getWindowValue(path, "navigationBarTitleText").orEmpty()

    /** The configuration's "window" (or "global"'s), which a page's own window overrides. */
    private fun getGlobalWindow(): JSONObject? =
        configJson.optJSONObject("window") ?: configJson.optJSONObject("global")?.optJSONObject("window")

    /** A page's own window: the configuration's "page" by the page's path. */
    private fun getPageWindow(path: String?): JSONObject? {
        val pages = configJson.optJSONObject("page") ?: return null
        val page = pageKey(path)
        val name = pages.keys().asSequence().firstOrNull { pageKey(it) == page } ?: return null
        return pages.optJSONObject(name)?.optJSONObject("window")
    }

    /** "/pages/a/index.html?x=1" and "pages/a/index" name the same page. */
    internal fun pageKey(path: String?): String =
        path.orEmpty().substringBefore('?').removePrefix("/").removeSuffix(".html")

    /**
     * A page's "handleWebViewPreload" (its window's, else the global window's): "static" (the
     * next page's web view is made once this page is ready), "auto" or "manual"; "static" unless set.
     */
    fun getHandleWebViewPreload(path: String?): String = getWindowValue(path, "handleWebViewPreload") ?: "static"

    /** The domains app.json lists ("domains"): DomainHostnameVerifier requires a stored certificate for them. */
    val domains: List<String>
        get() = configJson.optJSONArray("domains")?.let { list -> (0 until list.length()).map { list.optString(it) } }.orEmpty()
}
