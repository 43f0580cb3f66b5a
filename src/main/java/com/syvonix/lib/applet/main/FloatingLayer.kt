package com.syvonix.lib.applet.main

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.menu.MenuHandler
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.view.CapsuleView
import org.json.JSONObject

/**
 * The layer over an applet's pages (AppHost adds it over its content): it answers where the
 * capsule floats, which the page scripts read as the menu button's bounding rect, and how high
 * the navigation bar it sits in is.
 */
class FloatingLayer(private val host: AppHost) {

    private val view = FrameLayout(host.activity)

    fun getView(): View = view

    /** The capsule over the pages, once the container holds it. */
    fun getCapsuleView(): CapsuleView? = host.getRootLayout().findViewById(R.id.capsuleView)

    /** The navigation bar's height in pixels (44dp, the capsule's band). */
    fun getNavigationBarHeight(): Int = (NAVIGATION_BAR_HEIGHT_DP * view.resources.displayMetrics.density).toInt()

    /** The capsule's rects in dp for both orientations ("horizontal", "vertical"); null with no capsule. */
    fun boundingClientRect(): JSONObject? {
        val capsuleView = getCapsuleView() ?: return null
        return MenuHandler(host).getMenuButtonRect(capsuleView.buttonContainer)
    }

    private companion object {
        const val NAVIGATION_BAR_HEIGHT_DP = 44
    }
}
