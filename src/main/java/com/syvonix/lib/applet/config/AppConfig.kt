package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException
import org.json.JSONObject
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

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
     * empty). The root page is the store's entry page when it names one (the package of that page
     * is the one loaded first), else the configuration's "entryPagePath", else its first page;
     * with none of them the root page stays as it was. Then runs the callbacks waiting for it.
     */
    fun initConfig(context: Context, host: Host, config: String?) {
        configJson = try {
            if (config.isNullOrBlank()) JSONObject() else JSONObject(config)
        } catch (e: JSONException) {
            FLog.e("AppConfig", "initConfig $appId: ${e.message}")
            JSONObject()
        }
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
}
