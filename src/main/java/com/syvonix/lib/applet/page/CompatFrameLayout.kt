/*
 * A FrameLayout whose setLayoutTransition override passes straight to the FrameLayout
 * implementation through a private helper, so the framework behaviour is unchanged.
 */
package com.syvonix.lib.applet.page

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CompatFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private fun setLayoutTransitionCompatibility(transition: LayoutTransition?) {
        super.setLayoutTransition(transition)
    }

    override fun setLayoutTransition(transition: LayoutTransition?) {
        setLayoutTransitionCompatibility(transition)
    }

}
