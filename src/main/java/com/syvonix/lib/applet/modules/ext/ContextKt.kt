/*
 * Extension helpers on Context, plus one on Configuration, that read display, theme, orientation
 * and device facts from resources and system services, convert dp to pixels, show toasts and
 * register broadcast receivers according to the platform level. Device type is read once from
 * UiModeManager and cached in a file-level variable. The phone, tablet, car and television checks
 * all derive from that cached value. The landscape status-bar check is what the window helpers use
 * to choose between full screen and a transparent status bar.
 */
@file:JvmName("ContextKt")

package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.platform.compat.receiver.JustificationUtils
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * Copies the current configuration before running creator and writes the copy back afterwards, so
 * configuration changes the creator makes to this context's resources do not outlive the call.
 */
fun <T> Context.createWithConfigurationRestore(creator: (Context) -> T): T {
    val currentConfiguration = Configuration(resources.configuration)
    val result = creator(this)
    resources.updateConfiguration(currentConfiguration, null)
    return result
}

/**
 * Truncates toward zero rather than rounding: at density 2.75, 3dp gives 8.25 and becomes 8.
 */
fun Context.dp2pixels(dp: Number): Int {
    return dp2pixelsF(dp).toInt()
}

fun Context.dp2pixelsF(dp: Number): Float {
    return resources.displayMetrics.density * dp.toFloat()
}

/**
 * The context hash prefix tells apart log output from different contexts whose night-mode
 * configurations differ.
 */
fun Context.getConfigNightModeName(): String = "ctx(${hashCode()})-${resources.configuration.getConfigNightModeName()}"

fun Context.getDensity(): Float = resources.displayMetrics.density

/**
 * Cached UI mode type, filled on the first getDeviceType call and kept for the rest of the
 * process, so later contexts never query UiModeManager again.
 */
private var deviceTypeInternal: Int? = null

fun getDeviceType(context: Context): Int {
    // The elvis runs the query only when nothing is cached, and also stores the value it reads
    // before the non-null read below.
    deviceTypeInternal ?: (context.getSystemService(Context.UI_MODE_SERVICE).requireSystemService<UiModeManager>().currentModeType).also {
        deviceTypeInternal = it
    }
    return deviceTypeInternal!!
}

fun Context.getLocalResString(resId: Int, vararg formatArgs: Any): String {
    return try {
        // Prefers an Activity, then the current applet activity, then this context; any lookup or
        // formatting failure is logged and yields an empty string instead of throwing.
        val tempContext =
                if (this is Activity) this
                else FinAppEnv.appletActivity ?: this
        tempContext.getString(resId, *formatArgs)
    } catch (e: Exception) {
        FLog.d("getLocalResString", "getLocalResString exception, ${e.message}")
        ""
    }
}

/**
 * Nav bar interaction mode, or 0 if the system doesn't define it.
 */
fun Context.getNavBarInteractionMode(): Int {
    // getIdentifier returns 0 when the framework defines no such integer, and the check below maps
    // that to a result of 0.
    return resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
        .let {
            if (it > 0)
                resources.getInteger(it)
            else
                0
        }
}

@Suppress("DiscouragedApi", "InternalInsetResource")
fun Context.getStatusBarHeightInPixel(): Int {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id <= 0) 0 else {
        // The same framework dimension is read through this context's resources and through the
        // system resources, which differ when this context's density differs from the system
        // density.
        var localStandardPixCount = resources.getDimensionPixelSize(id)
        val systemStandardPixCount = Resources.getSystem().getDimensionPixelSize(id)
        val localDensity = resources.displayMetrics.density
        val systemDensity = Resources.getSystem().displayMetrics.density
        // Example: local density 2.0, system density 3.0 and 50 local pixels convert to 75.0, then
        // 75.5, then 75 system pixels.
        if (localDensity != systemDensity) {
            // Convert the local size to the system density, rounding half away from zero
            val converted = localStandardPixCount * systemDensity / localDensity
            localStandardPixCount = (if (converted >= 0) converted + 0.5f else converted - 0.5f).toInt()
        }
        // 20dp in system pixels is the sanity threshold; at system density 3.0 it is 60px, and the
        // 25dp fallback below is 75.5 truncated to 75px.
        val hardcodedStatusBarHeightInPixel = 20 * systemDensity
        // A converted local value under the threshold is replaced by the system-resource value,
        // which is then checked against the threshold again.
        val statusBarHeight =
            if (localStandardPixCount < hardcodedStatusBarHeightInPixel) systemStandardPixCount else localStandardPixCount
        // Fall back to 25dp when both values look too small
        if (statusBarHeight < hardcodedStatusBarHeightInPixel)
            (systemDensity * 25 + 0.5f).toInt()
        else
            statusBarHeight
    }
}

fun Context.isCar(): Boolean = getDeviceType(this).isCar()
/**
 * Anything other than UI_MODE_NIGHT_YES, including an undefined night mode, counts as day.
 */
fun Context.isDayMode(): Boolean = isNightMode().not()
/**
 * True only in landscape, and then unless the config says not to hide; a null config counts as
 * hiding.
 */
fun Context.isHideLandscapeStatusBar(config: FinAppConfig.UIConfig?): Boolean = screenOrientation() == Configuration.ORIENTATION_LANDSCAPE && (config == null || config.isHideLandscapeStatusBar())

fun Context.isNightMode(): Boolean {
    return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

fun Context.isPermissionDeclared(permission: String): Boolean {
    // A null requestedPermissions array, which means the manifest requests nothing, yields false.
    return packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.contains(permission) ?: false
}

/**
 * Phone is the fallback: any type that is not car, television or a large normal-mode screen, such
 * as a watch or desk mode, counts as a phone.
 */
fun Context.isPhone(): Boolean = getDeviceType(this).let {
    !it.isCar() && !it.isTelevision() && !(isTablet(it))
}

fun Context.isRtlMode(): Boolean = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
fun Context.isTablet(): Boolean = isTablet(getDeviceType(this))

/**
 * Normal UI mode with a screen size bucket of large or above, so xlarge also matches; the
 * comparison relies on the masked size constants being ordered by size.
 */
private fun Context.isTablet(deviceType: Int): Boolean =
    deviceType == Configuration.UI_MODE_TYPE_NORMAL && resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

fun Context.isTelevision(): Boolean = getDeviceType(this).isTelevision()

private fun Int.isCar(): Boolean = this == Configuration.UI_MODE_TYPE_CAR
private fun Int.isTelevision(): Boolean = this == Configuration.UI_MODE_TYPE_TELEVISION

fun Context.longToastOnUiThread(resId: Int) = this.runOnUiThread {
    longToast(resId)
}

fun Context.longToastOnUiThread(message: CharSequence) = this.runOnUiThread {
    longToast(message)
}

fun Configuration.getConfigNightModeName(): String = ThemeModeUtil.getNightModeString(uiMode)

fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    // A no-op for contexts that are not activities; inside the branch the smart cast calls
    // Activity's own method, not this extension.
    if (this is Activity) {
        overridePendingTransition(enterAnim, exitAnim)
    }
}

@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?
): Intent? {
    // From Android 13 registration goes through JustificationUtils; earlier levels use the
    // four-argument registerReceiver, which takes no export flag.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        JustificationUtils.registerReceiver(this, receiver, filter, broadcastPermission, scheduler)
    } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        registerReceiver(receiver, filter, broadcastPermission, scheduler)
    }
}

fun Context.screenOrientation(): Int {
    // An applet home activity reports its container's orientation instead of the resources value;
    // otherwise missing resources or configuration default to portrait.
    return if (this is FinAppHomeActivity) getAppletContainer().screenOrientation else resources?.configuration?.orientation
        ?: Configuration.ORIENTATION_PORTRAIT
}

fun Context.toastOnUiThread(resId: Int) = this.runOnUiThread {
    toast(resId)
}

fun Context.toastOnUiThread(message: CharSequence) = this.runOnUiThread {
    toast(message)
}

// 获取屏幕原始尺寸高度，包括虚拟功能键高度
fun Context.windowHeight(): Int {
    // Below API 17 getRealMetrics is not called, so the result stays 0, which then means the size
    // is unknown.
    var windowHeight = 0
    val displayMetrics = DisplayMetrics()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        windowHeight = displayMetrics.heightPixels
    }
    return windowHeight
}

// 获取屏幕原始尺寸宽度，包括虚拟功能键宽度
fun Context.windowWidth(): Int {
    // Same as windowHeight but reads widthPixels; it is also 0 below API 17.
    var windowHeight = 0
    val displayMetrics = DisplayMetrics()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        windowHeight = displayMetrics.widthPixels
    }
    return windowHeight
}
