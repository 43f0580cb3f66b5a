/*
 * Shows a centered hint dialog after a shortcut request, with text built from the host app's
 * label, one button that dismisses it and one that opens a help page on the applet's API server.
 * It listens for orientation changes from its root layout and refreshes the status bar styling
 * both on those changes and whenever the dialog gains focus.
 */
package com.syvonix.lib.applet.modules.shortcut.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.StatusBarState
import com.syvonix.lib.applet.main.startWebViewActivity
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.widget.OrientationListenLayout

class ShortcutHintDialog(
    context: Context,
    private val finAppInfo: FinAppInfo
) : Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OnOrientationChangedListener {

    /**
     * The layout must be set before initViews, because every findViewById call there reads from
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_shortcut_hint_dialog)
        initViews()
    }

    override fun onOrientationChanged(orientation: Int) {
        window?.let {
            it.updateStatusBar(context, StatusBarState.current(), null, -1)
        }
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and a height that
            // fits the content; setting them in onStart applies them each time the dialog is
            // shown.
            setLayout(-1, -2)
            setGravity(Gravity.CENTER)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Each focus gain re-applies the status bar through the same path as an orientation
            // change.
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun initViews() {
        val rootView = findViewById<OrientationListenLayout>(R.id.root)
        rootView.setOnOrientationChangedListener(this)

        val packageManager = context.packageManager
        val applicationInfo = try {
            packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // If the package lookup fails, the label falls back to the literal "App".
        val appName = applicationInfo?.let {
            packageManager.getApplicationLabel(it)
        } ?: "App"
        findViewById<TextView>(R.id.tvHintContent).text =
            context.getString(R.string.fin_applet_add_to_desktop_hint_content, appName)

        findViewById<TextView>(R.id.tvBack).setOnClickListener {
            cancel()
        }
        findViewById<TextView>(R.id.tvDetail).setOnClickListener {
            // The help page is built from the applet's own API server, and the dialog cancels
            // itself after the page is launched.
            val url = "${finAppInfo.finStoreConfig.apiServer}/mop/scattered-page/#/save-desktop-error"
            context.startWebViewActivity(
                finAppInfo.appId,
                finAppInfo.isDisableTbs,
                url,
                context.getString(R.string.fin_applet_more_menu_desktop),
                "close"
            )
            cancel()
        }
    }
}
