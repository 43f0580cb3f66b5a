package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A root layout that tells its listener when the screen's orientation changes, so a dialog or
 * screen can restyle its status bar.
 */
class OrientationListenLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnOrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }

    private var listener: OnOrientationChangedListener? = null
    private var orientation = context.resources.configuration.orientation

    fun setOnOrientationChangedListener(listener: OnOrientationChangedListener?) {
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            listener?.onOrientationChanged(orientation)
        }
    }
}
