package com.syvonix.lib.applet.modules.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the SDK's screens. ThemeModeUtil sets the dark mode of those it names.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * How a screen's status bar looks: the theme's own, or transparent over the content with light
     * icons.
     */
    enum class StatusBarStyle { DEFAULT, TRANSPARENT_FRONT_LIGHT }

    open fun initStatusBarStyle(): StatusBarStyle = StatusBarStyle.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (initStatusBarStyle() == StatusBarStyle.TRANSPARENT_FRONT_LIGHT) {
            window.statusBarColor = Color.TRANSPARENT
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }
}
