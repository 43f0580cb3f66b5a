package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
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

    /** The applet's app.json (or an offline web's web.json), as initConfig read it. */
    @Volatile
    var appJson: JSONObject = JSONObject()
        private set

    /** app.json's "darkmode": the applet follows the system's dark theme. */
    val darkMode: Boolean
        get() = appJson.optBoolean("darkmode", false)

    @Volatile
    private var initialized = false

    private val initializeCallbacks = ArrayList<() -> Unit>()

    /**
     * Reads the applet's app.json text: its entry page becomes the root path (else its first
     * page). Then the callbacks waiting for the config run.
     */
    fun initConfig(context: Context, host: Host, config: String?) {
        appJson = try {
            if (config.isNullOrBlank()) JSONObject() else JSONObject(config)
        } catch (e: Exception) {
            FLog.e("AppConfig", "initConfig ${host.appId}", e)
            JSONObject()
        }
        val entry = appJson.optString("entryPagePath").ifBlank { appJson.optJSONArray("pages")?.optString(0).orEmpty() }
        if (entry.isNotBlank()) {
            rootPath = entry
        }
        val callbacks = synchronized(initializeCallbacks) {
            initialized = true
            initializeCallbacks.toList().also { initializeCallbacks.clear() }
        }
        callbacks.forEach { it() }
    }

    /** Runs callback once the config is read (now, if it already is). */
    fun addOnInitializeCallback(callback: () -> Unit) {
        val now = synchronized(initializeCallbacks) {
            if (!initialized) initializeCallbacks.add(callback)
            initialized
        }
        if (now) callback()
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
