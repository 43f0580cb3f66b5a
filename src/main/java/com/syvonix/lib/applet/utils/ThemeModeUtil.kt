/*
 * Chooses light or dark styling for mini-app screens from UIConfig.themeStyle, where 0 forces
 * light, 1 forces dark and 2 follows the host or system. In follow mode, FinAppHomeActivity
 * records the host's night mode per app id in hostNightModeMap. Other activities of the same app
 * then reuse that value, so the home activity should be configured first. The last seen system
 * theme is also kept in SharedPreferences, and a change is reported to the app service as an
 * onThemeUpdate event. getThemeModeConfig picks the dark or light part of a page's __theme__ JSON
 * in the same way.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.content.res.Configuration.UI_MODE_NIGHT_UNDEFINED
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.feedback.FeedBackBaseActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.service.AppServiceView
import org.json.JSONObject

object ThemeModeUtil {

    const val DARK = "dark"

    const val LIGHT = "light"

    private const val KEY_THEME_MODE = "theme_mode"

    private const val KEY_JSON_THEME = "__theme__"

    private const val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"

    private const val TAG = "ThemeModeUtil"

    /**
     * Maps an app id to its host night mode. Only the follow-mode branch of configActivityDarkMode
     * fills it, and only when the activity is a FinAppHomeActivity.
     */
    private val hostNightModeMap =
        hashMapOf<String, Int>()

    @JvmStatic
    fun getBottomSheetStyle(config: FinAppConfig.UIConfig?, context: Context): Int {
        return if (isNeedSetDarkMode(config, context)) R.style.FinAppletTheme_BottomSheet_Dark else R.style.FinAppletTheme_BottomSheet
    }

    @JvmStatic
    fun checkSystemThemeModeChange(
        context: Context,
        appService: AppServiceView,
        appConfig: AppConfig
    ) {
        // On the first run the stored value is empty, so no event is sent and only the current
        // theme is saved. For example, stored "light" and current "dark" sends {"theme":"dark"}
        // and then stores "dark".
        if (appConfig.darkMode) {
            val currentTheme = getCurrentThemeMode(context)
            val storeTheme = getStoredThemeMode(context)
            if (storeTheme.isNotEmpty() && currentTheme != storeTheme) {
                val data = JSONObject()
                data.put("theme", currentTheme)
                appService.sendEvent(EVENT_NOTIFY_THEME_CHANGE, data.toString())
            }
            storeThemeMode(context, currentTheme)
        }
    }

    internal fun checkConfigActivityDarkMode(
        activity: BaseActivity,
        uiConfig: FinAppConfig.UIConfig?,
        appId: String? = null
    ) {
        // Only the activity types listed in shouldConfig get their night mode set through this
        // path.
        if (shouldConfig(activity)) {
            configActivityDarkMode(activity, uiConfig, appId)
        }
    }

    @JvmStatic
    fun configActivityDarkMode(
        activity: BaseActivity,
        uiConfig: FinAppConfig.UIConfig?,
        appId: String? = null
    ) {
        // A null uiConfig gives 0 here, so the screen is forced to light. Values other than 0, 1
        // and 2 match no branch and leave the activity unchanged.
        val mode = getThemeStyleMode(uiConfig)
        FLog.d(TAG, "activity:${activity.javaClass.simpleName} configActivityDarkMode:$mode uiConfig:${gSon.toJson(uiConfig)}")
        when (mode) {
            0 -> {
                setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_NO)
            }
            1 -> {
                setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_YES)
            }
            2 -> {
                val defaultModeFollow = if (activity is FinAppHomeActivity) {
                    // appId must be non-null on this path, because the !! below throws otherwise.
                    // The host mode comes from the intent extra, and the default night mode is
                    // used when the extra is absent.
                    activity.intent.getIntExtra("hostAppNightMode", AppCompatDelegate.getDefaultNightMode()).apply {
                        hostNightModeMap[appId!!] = this
                    }
                } else {
                    // This local appId, read from the intent, shadows the parameter. If the home
                    // activity has not stored a value for it, the default night mode is used.
                    val appId = activity.intent.getAppId()
                    hostNightModeMap[appId] ?: AppCompatDelegate.getDefaultNightMode()
                }
                setLocalNightMode(activity, defaultModeFollow)
            }
        }
    }

    @JvmStatic
    fun isAutoAdapterDarkMode(
        uiConfig: FinAppConfig.UIConfig?
    ): Boolean {
        return isThemeStyleAuto(uiConfig)
    }


    @JvmStatic
    fun isNeedSetDarkMode(
        uiConfig: FinAppConfig.UIConfig?,
        context: Context
    ): Boolean {
        val style = getThemeStyleMode(uiConfig)
        // For example, style 2 with the system in night mode gives true, style 1 always gives
        // true, and style 0 or a null config gives false.
        return (style == 2 && getCurrentThemeMode(context) == "dark") || style == 1
    }

    @JvmStatic
    fun getCurrentThemeMode(context: Context): String {
        // An undefined night mode is treated as light.
        return when (context.resources.configuration.uiMode and UI_MODE_NIGHT_MASK) {
            UI_MODE_NIGHT_YES -> "dark"
            UI_MODE_NIGHT_NO -> "light"
            else -> "light"
        }
    }

    @JvmStatic
    fun isThemeStyleAuto(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return getThemeStyleMode(uiConfig) == 2
    }

    @JvmStatic
    fun getNightModeString(mode: Int): String = when (mode and UI_MODE_NIGHT_MASK) {
        UI_MODE_NIGHT_YES -> "YES"
        UI_MODE_NIGHT_NO -> "NO"
        UI_MODE_NIGHT_UNDEFINED -> "UNDEFINED"
        else -> "Unknown"
    }

    private fun setLocalNightMode(
        activity: AppCompatActivity, mode: Int
    ) {
        val defaultNightMode = AppCompatDelegate.getDefaultNightMode()
        FLog.d(TAG, "setLocalNightMode: $mode, defaultNightMode: $defaultNightMode")
        // The local mode is only written when it differs from the default. When they are equal,
        // the delegate's existing local mode is left as it is.
        if (mode != defaultNightMode) {
            activity.delegate.localNightMode = mode
        }
    }

    private fun shouldConfig(activity: BaseActivity): Boolean {
        return activity is FeedBackBaseActivity
                || activity is AboutAppletActivity
                || activity is AppletScopeManageActivity
                || activity is AppletScopeSettingActivity
                || activity is AppletScopeLocationSettingActivity
                || activity is FinAppletTypeInfoActivity
                || activity is WebViewActivity
                || activity is MediaViewerActivity
    }

    internal fun getThemeStyleMode(uiConfig: FinAppConfig.UIConfig?) =
        uiConfig?.run {
            themeStyle
        } ?: 0

    @JvmStatic
    fun getThemeModeConfig(context: Context, config: JSONObject): JSONObject? {
        // This reads the global FinAppEnv config instead of a parameter. It returns null when
        // there is no uiConfig, no __theme__ object, or no matching dark or light sub-object.
        val uiConfig = FinAppEnv.finAppConfig.uiConfig
        if (uiConfig != null) {
            val theme = config.optJSONObject(KEY_JSON_THEME)
            theme?.let {
                return if (isNeedSetDarkMode(uiConfig, context)) it.optJSONObject(DARK) else it.optJSONObject(
                    LIGHT
                )
            }
        }
        return null
    }

    @JvmStatic
    fun getStoredThemeMode(context: Context): String {
        // The preferences file is named after the package, and it holds the last theme seen by
        // checkSystemThemeModeChange.
        val preferenceFile: String = context.packageName
        val sharedPreferences = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)
        return sharedPreferences.getString(KEY_THEME_MODE, null) ?: ""
    }

    @JvmStatic
    fun storeThemeMode(context: Context, themeMode: String) {
        val preferenceFile: String = context.packageName
        val sharedPreferences = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY_THEME_MODE, themeMode)
        // apply writes to disk in the background, but getStoredThemeMode sees the new value at
        // once.
        editor.apply()
    }
}
