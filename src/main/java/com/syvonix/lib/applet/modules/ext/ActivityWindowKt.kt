/*
 * Extension helpers on an Activity's window check finishing and full-screen state, make the
 * background transparent, show or hide the status bar, change system UI flags under a mask, allow
 * drawing into the display cutout and gate callbacks on storage or media permissions. Window work
 * is skipped when the window is null. The permission helpers pick their permission list by API
 * level, then pass every callback to checkPermissions unchanged.
 */
package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.permission.checkPermissions

internal fun Activity.isFinishingOrDestroyed(): Boolean {
    return isFinishing || isDestroyed
}

internal fun Activity.setWindowBackgroundTransparent() {
    window.run {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        decorView.background = null
    }
}

internal fun Activity.isFullScreenOn(): Boolean {
    // 判断 flags 是否包含 flagMask 中的全部位
    fun Int.matches(flagMask: Int): Boolean {
        // Clears the mask bits, sets them again and compares with the original, so the result is
        // true only when every mask bit was already set: flags 0b1010 with mask 0b0010 give
        // 0b1010, a match, while mask 0b0100 gives 0b1110 and fails.
        return (this and flagMask.inv()) or flagMask == this
    }

    return window?.run {
        attributes.flags.matches(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                || decorView.systemUiVisibility.matches(View.SYSTEM_UI_FLAG_FULLSCREEN)
    } ?: false
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun Activity.showStatusBar() {
    // Assigns the whole visibility value, so any other system UI flags set earlier are dropped
    // too, unlike setSystemUiFlags, which touches only masked bits.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun Activity.hideStatusBar() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

@JvmOverloads
internal fun Activity.updateStatusBar(
        uiCfg: FinAppConfig.UIConfig?,
        appScE: Int?,
        appNSC: Int?,
        overlaySet: Boolean = false
) {
    // overlaySet is passed on as isHideStatusBar, and @JvmOverloads gives Java callers a form
    // without it that uses false.
    window?.updateStatusBar(this, uiCfg, appScE, appNSC, isHideStatusBar = overlaySet)
}

internal fun Activity.setStatusBarTransparent(
        appScE: Int?,
        appNSC: Int?
) {
    window?.let { it.setStatusBarTransparent(appScE, appNSC) }
}

internal fun Activity.fullScreenOnBySystemUiFlags(
        appScE: Int? = null,
        appNSC: Int? = null,
        crType: Boolean = false
) {
    window?.let { it.fullScreenOnBySystemUiFlags(appScE, appNSC, crType) }
}

/**
 * 清除系统 UI 的可见性设定
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun Activity.clearSystemUiFlags(systemUiVisibility: Int) {
    setSystemUiFlags(0, systemUiVisibility)
}

/**
 * 添加系统 UI 的可见性设定
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun Activity.addSystemUiFlags(systemUiVisibility: Int) {
    setSystemUiFlags(systemUiVisibility, systemUiVisibility)
}

/**
 * 设置系统 UI 的可见性
 *
 * @param systemUiVisibility 期望的可见性
 * @param systemUiVisibilityMask 可见性的有效范围，只有该 mask 标明的位数才会被影响
 */
internal fun Activity.setSystemUiFlags(systemUiVisibility: Int, systemUiVisibilityMask: Int) {
    window?.decorView?.apply {
        // Bits outside the mask are kept and masked bits come from the request: current 0b0110,
        // value 0b0001 and mask 0b0011 give 0b0100 or 0b0001, which is 0b0101.
        this.systemUiVisibility = (this.systemUiVisibility and systemUiVisibilityMask.inv())
                .or(systemUiVisibility and systemUiVisibilityMask)
    }
}

internal fun Activity.enableDisplayCutout() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return
    }

    window?.apply {
        attributes?.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // The edited params take effect only once they are written back through setAttributes,
        // which this assignment calls.
        this.attributes = attributes
    }
}

internal fun Activity.withWriteStoragePermissionsCompat(
        onGranted: () -> Unit,
        onDenied: (Throwable) -> Unit,
        onDisabledRequest: () -> Unit
) {
    // From Android R the write permission is not requested at all and onGranted runs at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        checkPermissions(
                activity = this,
                permissions = *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                onDenied = onDenied,
                onDisabledRequest = onDisabledRequest,
                onGranted = onGranted
        )
    } else {
        onGranted()
    }
}

internal fun Activity.withReadMediaPermission(
        options: Int,
        onGranted: () -> Unit,
        onDenied: (Throwable) -> Unit,
        onDisabledRequest: () -> Unit
) {
    val readMediaPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // options 的第 2 位表示需要读取图片
        val imageEnabled = (2 and options) == 2
        ArrayList<String>().apply {
            // With options 3, 3 and 2 is 2, so images are requested; with options 1 the list stays
            // empty.
            if (imageEnabled) add(Manifest.permission.READ_MEDIA_IMAGES)
        }.toTypedArray()
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    checkPermissions(
            activity = this,
            permissions = *readMediaPermission,
            onDenied = onDenied,
            onDisabledRequest = onDisabledRequest,
            onGranted = onGranted
    )
}
