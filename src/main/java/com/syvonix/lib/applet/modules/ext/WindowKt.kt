/*
 * Styles a window's status bar in one of two modes: immersive full screen driven by system UI
 * visibility flags, or a transparent status bar that content is laid out under. Both modes first
 * clear the window's fullscreen and translucent flags and then choose the light status bar flag
 * from an explicit color, then from a default color. Both also handle MIUI before Android N for
 * windows that are not floating. updateStatusBar chooses the mode from the context's orientation
 * and the UI config.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.RomUtils
import com.syvonix.lib.applet.utils.WindowUtils

@JvmOverloads
fun Window.fullScreenOnBySystemUiFlags(color: Int? = null, defaultColor: Int? = null, isHideStatusBar: Boolean = false) {
    val anchorView = decorView
    val flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
    // Window-level fullscreen and translucent flags are cleared so that only the decor-view flags
    // set below control the bars.
    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

    var visibility = if (isHideStatusBar) {
        flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    } else flags

    // Pre-N MIUI windows that are not floating never get the light flag; otherwise an explicit
    // color sets it when not light, else a default color sets it when light, else the decor view's
    // current light flag is kept.
    val lightStatusBar =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && RomUtils.isMiui() && !WindowUtils.isFloating(this)) false
        else color?.let {
            !ColorUtil.isLightColor(it)
        } ?: defaultColor?.let {
            ColorUtil.isLightColor(it)
        } ?: (anchorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

    if (lightStatusBar)
        visibility = visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    else
        visibility = visibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

    // Assigning the whole value replaces every earlier visibility flag on the decor view.
    anchorView.systemUiVisibility = visibility
}

@JvmOverloads
fun Window.setStatusBarTransparent(color: Int?, defaultColor: Int?, lightStatusBarIfNonLight: Boolean = true) {
    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    // Status bar color only takes effect while the window draws system bar backgrounds, and this
    // flag is added only when lightStatusBarIfNonLight is true.
    if (Build.VERSION.SDK_INT >= 21 && lightStatusBarIfNonLight) {
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
    val lightStatusBar =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && RomUtils.isMiui() && !WindowUtils.isFloating(this)) {
            // Early return: the bar becomes opaque black and all visibility flags are cleared, so
            // the transparent layout below is skipped.
            statusBarColor = Color.BLACK
            decorView.systemUiVisibility = 0
            return
        } else color?.let {
            !ColorUtil.isLightColor(it)
        } ?: (defaultColor?.let {
            ColorUtil.isLightColor(it)
        } ?: false)

    // Both branches make the bar transparent and lay content out under it; they differ only in the
    // light flag, which stays off when no color is given.
    if (lightStatusBar) {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    } else {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

@JvmOverloads
fun Window.updateStatusBar(context: Context, config: FinAppConfig.UIConfig?, color: Int?, defaultColor: Int?, lightStatusBarIfNonLight: Boolean = true, isHideStatusBar: Boolean = false) {
    // Landscape with hiding allowed goes full screen; portrait, or a config that keeps the bar,
    // uses the transparent bar.
    if (context.isHideLandscapeStatusBar(config)) {
        fullScreenOnBySystemUiFlags(color, defaultColor, isHideStatusBar)
    } else {
        setStatusBarTransparent(color, defaultColor, lightStatusBarIfNonLight)
    }
}
