/*
 * Authorization dialog anchored to the bottom of the host activity, showing the applet's avatar,
 * title and app-type label above a caller-supplied view. It cannot be cancelled by back or outside
 * touch, so only code can close it. It closes itself when the host lifecycle reaches destroy, but
 * it only observes the host between onStart and onStop. The status bar is reapplied on every
 * orientation change and whenever the window regains focus.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.widget.OrientationListenLayout

class AppletScopeCustomDialog(
    private val host: Host,
    private val customView: View
) : Dialog(host.activity, R.style.FinCommonDialogTheme) {

    /**
     * Lazy keeps one observer instance, so the removeObserver call in onStop removes the same
     * object that onStart added.
     */
    private val lifecycleObserver by lazy {
        object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                dismiss()
            }
        }
    }

    private fun onOrientationChanged() {
        window?.let {
            it.updateStatusBar(host.activity, host.finAppConfig.uiConfig, null, -1, false)
        }
    }

    private fun setAppType() {
        // Release builds never show the label. The text is cleared so a hidden label carries no
        // stale value.
        if (host.finAppInfo.appType == "release") {
            findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
            findViewById<TextView>(R.id.finTvAppType).text = ""
        } else {
            val appTypeText = host.finAppInfo.getAppTypeText(context)
            if (appTypeText.isNullOrBlank()) {
                findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
                findViewById<TextView>(R.id.finTvAppType).text = ""
            } else {
                findViewById<TextView>(R.id.finTvAppType).visibility = View.VISIBLE
                findViewById<TextView>(R.id.finTvAppType).text = appTypeText
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_custom_dialog)
        // Together with the next line, this blocks both the back key and outside taps from
        // dismissing the dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(object :
            OrientationListenLayout.OnOrientationChangedListener {
            override fun onOrientationChanged(screenOrientation: Int) {
                this@AppletScopeCustomDialog.onOrientationChanged()
            }
        })
        loadImage(context, findViewById<RoundedImageView>(R.id.finIvAvatar), host.finAppInfo.appAvatar)
        host.finAppInfo.appTitle.orEmpty().let {
            if (it.isEmpty()) {
                // orEmpty maps a null title to "", so both a null and an empty title fall back to
                // this default label.
                findViewById<TextView>(R.id.finTvTitle).text = "小程序".orDefault()
            } else {
                findViewById<TextView>(R.id.finTvTitle).text = it
            }
        }
        setAppType()
        // The view is given LinearLayout params so it fills the width of llContentRoot and wraps
        // its own height. It must not already have a parent, or addView throws.
        customView.layoutParams = LinearLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        )
        findViewById<LinearLayout>(R.id.llContentRoot).addView(customView)
    }

    override fun onStart() {
        super.onStart()
        host.lifecycleRegistry.addObserver(lifecycleObserver)
        // This runs after super.onStart so the window spans the full width, wraps its content and
        // sits at the bottom.
        window?.apply {
            setLayout(MATCH_PARENT, WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onStop() {
        super.onStop()
        // Once stopped, the dialog no longer reacts to host destroy until onStart registers the
        // observer again.
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Losing focus is ignored. Regaining it, for example after another window closes,
        // reapplies the status bar settings.
        if (hasFocus) {
            onOrientationChanged()
        }
    }
}
