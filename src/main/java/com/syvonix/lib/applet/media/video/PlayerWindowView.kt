package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host

/**
 * The window over an applet's activity (PlayerWindowManager adds one per activity) that players
 * leave their page for: small floating players, or one player over the whole window.
 */
@SuppressLint("ViewConstructor")
class PlayerWindowView(val host: Host) : FrameLayout(host.activity) {

    /** A shown player fills the window (its layout matches the window both ways). */
    fun isFullScreen(): Boolean {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams
            if (child.visibility == View.VISIBLE &&
                lp.width == ViewGroup.LayoutParams.MATCH_PARENT && lp.height == ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                return true
            }
        }
        return false
    }
}
