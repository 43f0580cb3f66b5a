/*
 * Builds the JSON answers of the system-info APIs. Each method reads fresh values from the host's
 * activity on every call, because context and pixelRatio are getters, not stored values. Window
 * sizes are turned from device pixels into CSS pixels through css, and fall back to the screen
 * size when the host view has no size yet. getSystemInfo merges four of the other answers into one
 * object. Permission states check the grant first, and only then whether the app's manifest asks
 * for the permission.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.isNightMode
import com.syvonix.lib.applet.modules.ext.screenOrientation
import org.json.JSONObject
import java.util.Locale

/**
 * The device, window, app and settings facts the system-info APIs answer, read from the host's
 * activity. Sizes are in the page's CSS pixels (device pixels over pixelRatio).
 */
class SystemInfoHandler(private val host: Host) {

    /**
     * A getter, not a stored value: each access reads host.activity again.
     */
    private val context: Context get() = host.activity

    /**
     * The display density, for example 2.75 on a 440-dpi screen, which divides device pixels into
     * CSS pixels.
     */
    private val pixelRatio: Float get() = context.resources.displayMetrics.density

    /**
     * Rounds to the nearest whole pixel: at density 2.75, 1080 px gives 392.7, which becomes 393.
     */
    private fun css(px: Int): Int = Math.round(px / pixelRatio)

    /**
     * Both abi and deviceAbi take the first, preferred entry of SUPPORTED_ABIS, and an empty
     * string when that list is empty.
     */
    fun getDeviceInfo(): JSONObject? = JSONObject()
        .put("brand", Build.BRAND)
        .put("model", Build.MODEL)
        .put("system", "Android ${Build.VERSION.RELEASE}")
        .put("platform", "android")
        .put("abi", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
        .put("deviceAbi", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())

    fun getWindowInfo(): JSONObject? {
        val metrics = context.resources.displayMetrics
        val screenWidth = css(metrics.widthPixels)
        val screenHeight = css(metrics.heightPixels)
        // For example, a 72 px status bar at density 2.75 gives 26.18, which becomes 26.
        val statusBarHeight = css(context.getStatusBarHeightInPixel())
        val view = host.getHostView()
        // A view that has not been laid out reports 0, so the screen size stands in for it.
        val windowWidth = if (view.width > 0) css(view.width) else screenWidth
        val windowHeight = if (view.height > 0) css(view.height) else screenHeight
        // The safe area is the whole screen below the status bar: with screenHeight 873 and
        // statusBarHeight 26, top is 26, bottom is 873 and height is 847.
        val safeArea = JSONObject()
            .put("left", 0).put("right", screenWidth)
            .put("top", statusBarHeight).put("bottom", screenHeight)
            .put("width", screenWidth).put("height", screenHeight - statusBarHeight)
        return JSONObject()
            .put("pixelRatio", pixelRatio.toDouble())
            .put("screenWidth", screenWidth)
            .put("screenHeight", screenHeight)
            .put("windowWidth", windowWidth)
            .put("windowHeight", windowHeight)
            .put("statusBarHeight", statusBarHeight)
            .put("screenTop", 0)
            .put("safeArea", safeArea)
    }

    /**
     * The host appId is the Android package name. fontSizeSetting scales a base of 16 by the
     * system font scale, so 1.15 gives 18.4, which becomes 18.
     */
    fun getAppBaseInfo(): JSONObject? = JSONObject()
        .put("SDKVersion", host.finAppInfo.frameworkVersion.orEmpty())
        .put("enableDebug", false)
        .put("host", JSONObject().put("appId", context.packageName))
        .put("language", Locale.getDefault().toLanguageTag())
        .put("version", appVersion())
        .put("theme", if (context.isNightMode()) "dark" else "light")
        .put("fontSizeSetting", Math.round(16 * context.resources.configuration.fontScale))

    /**
     * A missing system service gives a null here, which reports false instead of failing.
     * deviceOrientation is "landscape" only when screenOrientation returns 2.
     */
    fun getSystemSetting(): JSONObject? {
        val bluetooth = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val location = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        return JSONObject()
            .put("bluetoothEnabled", bluetooth?.isEnabled == true)
            .put("locationEnabled", location?.isLocationEnabled == true)
            .put("wifiEnabled", wifi?.isWifiEnabled == true)
            .put("deviceOrientation", if (context.screenOrientation() == 2) "landscape" else "portrait")
    }

    /** Each permission: "authorized" when granted, else "denied"; "not determined" where the app doesn't declare it. */
    fun getAppAuthorizeSetting(): JSONObject? {
        // A granted permission answers "authorized" before the manifest is checked, so it never
        // reads as "not determined".
        fun state(permission: String): String = when {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED -> "authorized"
            !declared(permission) -> "not determined"
            else -> "denied"
        }
        // Notifications are checked through NotificationManagerCompat rather than a permission, so
        // they are only "authorized" or "denied".
        return JSONObject()
            .put("albumAuthorized", state(Manifest.permission.READ_EXTERNAL_STORAGE))
            .put("bluetoothAuthorized", state(Manifest.permission.BLUETOOTH))
            .put("cameraAuthorized", state(Manifest.permission.CAMERA))
            .put("locationAuthorized", state(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("microphoneAuthorized", state(Manifest.permission.RECORD_AUDIO))
            .put("notificationAuthorized",
                if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "authorized" else "denied")
    }

    /** The device facts, the window's and the app's together (getSystemInfo). */
    fun getSystemInfo(): JSONObject? {
        val result = JSONObject()
        // listOfNotNull drops any part that is null. Each part's keys are copied in turn, so a key
        // repeated across parts would keep the later part's value.
        listOfNotNull(getDeviceInfo(), getWindowInfo(), getAppBaseInfo(), getSystemSetting()).forEach { part ->
            part.keys().forEach { result.put(it, part.get(it)) }
        }
        return result
    }

    /** The user agent of the current page's web view; null when no page shows. */
    fun getRendererUserAgent(): JSONObject? {
        val userAgent = host.currentPage?.getPageViewUserAgent() ?: return null
        return JSONObject().put("userAgent", userAgent)
    }

    /**
     * requestedPermissions is null when the app asks for no permissions. That case, like any
     * failed lookup, counts as undeclared.
     */
    private fun declared(permission: String): Boolean = try {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(permission) == true
    } catch (e: Exception) {
        false
    }

    /**
     * A null versionName and a failed lookup both give an empty string.
     */
    private fun appVersion(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }
}
