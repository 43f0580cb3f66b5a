package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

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

    /**
     * The applet's app config as its package ships it: "global" (its "window"), "page" (each
     * page's own "window" by path), "tabBar" and "entryPagePath".
     */
    @Volatile
    var appJson: JSONObject = JSONObject()

    /** app.json's tabBar ("list" of pagePath/text, colours, "position"); empty when it has none. */
    fun getTabBar(): JSONObject = appJson.optJSONObject("tabBar") ?: JSONObject()

    fun getTabBarList(): JSONArray = getTabBar().optJSONArray("list") ?: JSONArray()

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
        return appJson.optJSONObject("global")?.optJSONObject("window")?.optBoolean(key) ?: false
    }

    /** The page's window setting, else the global window's; null when neither has it. */
    private fun getWindowValue(path: String?, key: String): String? {
        val pageWindow = getPageWindow(path)
        if (pageWindow != null && pageWindow.has(key)) {
            return pageWindow.optString(key)
        }
        val globalWindow = appJson.optJSONObject("global")?.optJSONObject("window")
        return if (globalWindow != null && globalWindow.has(key)) globalWindow.optString(key) else null
    }

    /** The page's backgroundColor (white when not set). */
    fun getBackgroundColor(context: Context, path: String?): Int =
        ColorUtil.parseColor(getWindowValue(path, "backgroundColor") ?: "#ffffff")

    /** The colour of the pull-down refresh text: "#99ffffff" for a "light" backgroundTextStyle, else dark. */
    fun getBackgroundTextStyle(context: Context, path: String?): String =
        if (getWindowValue(path, "backgroundTextStyle") == "light") "#99ffffff" else "#99000000"

    fun getNavigationBarTitleText(path: String?): String = getWindowValue(path, "navigationBarTitleText").orEmpty()

    private fun getPageWindow(path: String?): JSONObject? {
        val pages = appJson.optJSONObject("page") ?: return null
        val page = pageKey(path)
        val name = pages.keys().asSequence().firstOrNull { pageKey(it) == page } ?: return null
        return pages.optJSONObject(name)?.optJSONObject("window")
    }

    /** "/pages/a/index.html?x=1" and "pages/a/index" name the same page. */
    private fun pageKey(path: String?): String =
        path.orEmpty().substringBefore('?').removePrefix("/").removeSuffix(".html")
}
