/*
 * Base for dialogs pinned to the bottom of the screen. onCreate inflates the subclass layout
 * before calling initViews, so views exist when initViews runs. onStart stretches the window to
 * full width at wrap-content height. Each time the window gains focus, the status bar is refreshed
 * through updateStatusBar with the current StatusBarState.
 */
package com.syvonix.lib.applet.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.StatusBarState
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.widget.OrientationListenLayout

internal abstract class BaseDialog(
    context: Context
) : Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OnOrientationChangedListener {

    private fun setupContentView() {
        setContentView(getLayoutId())
    }

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContentView()
        initViews()
    }

    /**
     * The orientation argument is not read; the status bar update depends only on
     * StatusBarState.current().
     */
    override fun onOrientationChanged(orientation: Int) {
        window?.apply {
            updateStatusBar(this@BaseDialog.context, StatusBarState.current(), null, -1, false)
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every onStart, so each show applies full width and bottom gravity again.
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}
