/*
 * Builds the capsule as a rounded row inside this frame and keeps it in step with three inputs:
 * the style string, which buttons should show, and a map of active uses keyed by phoneType.
 * notifyUsing and cancelUsing edit that map, and updateIndicator redraws the indicator from it,
 * while applyStyle repaints the images, divider and background from the style. updateVisibility
 * shows or hides the whole capsule, fading it when asked.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.syvonix.lib.applet.R

/**
 * The applet's capsule at the top right: the "more" button, the close button and, while the applet
 * records or locates, an indicator of that use.
 */
class CapsuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val buttonContainer = LinearLayout(context)
    val moreButton = ImageView(context).apply { id = R.id.fin_applet_capsule_more }
    val closeButton = ImageView(context).apply { id = R.id.fin_applet_capsule_close }
    val usingIndicator = ImageView(context).apply { visibility = View.GONE }
    private val divider = View(context)
    /**
     * Insertion-ordered map: notifying a phoneType again changes its type but keeps its place, so
     * the newest phoneType still present decides the indicator.
     */
    private val usings = mutableMapOf<Int, UsingType>()
    private var style = "dark"

    init {
        // Sizes are dp scaled by density; at density 2.75 the row is 88 px high, the indicator 44
        // px square, each button 121 px wide and the divider 2 px wide (density truncated to 2,
        // never below 1).
        val density = resources.displayMetrics.density
        val size = (32 * density).toInt()
        buttonContainer.orientation = LinearLayout.HORIZONTAL
        buttonContainer.gravity = Gravity.CENTER_VERTICAL
        buttonContainer.addView(usingIndicator, LinearLayout.LayoutParams(size / 2, size / 2))
        buttonContainer.addView(moreButton, LinearLayout.LayoutParams((44 * density).toInt(), size))
        buttonContainer.addView(divider, LinearLayout.LayoutParams(maxOf(1, density.toInt()), size / 2))
        buttonContainer.addView(closeButton, LinearLayout.LayoutParams((44 * density).toInt(), size))
        addView(buttonContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Runs last so the buttons have images and the row has its background before the first
        // draw.
        applyStyle()
    }

    fun setOnMoreButtonClickListener(listener: OnClickListener?) {
        moreButton.setOnClickListener(listener)
    }

    fun setOnCloseButtonClickListener(listener: OnClickListener?) {
        closeButton.setOnClickListener(listener)
    }

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
        // The divider separates the two buttons, so it shows only when both do.
        divider.visibility = if (moreVisible && closeVisible) View.VISIBLE else View.GONE
    }

    /**
     * "light" draws white buttons for dark backgrounds; anything else the dark buttons.
     */
    fun setButtonStyle(style: String) {
        this.style = style
        applyStyle()
    }


    /**
     * Any style other than "light" gets the dark set. A new background is built on each call, and
     * its 16 dp radius is half the 32 dp button height.
     */
    private fun applyStyle() {
        val light = style == "light"
        moreButton.setImageResource(if (light) R.drawable.fin_applet_capsule_more_light else R.drawable.fin_applet_capsule_more_dark)
        closeButton.setImageResource(if (light) R.drawable.fin_applet_capsule_close_light else R.drawable.fin_applet_capsule_close_dark)
        divider.setBackgroundColor(if (light) Color.parseColor("#66FFFFFF") else Color.parseColor("#33000000"))
        buttonContainer.background = GradientDrawable().apply {
            cornerRadius = 16 * resources.displayMetrics.density
            setColor(if (light) Color.parseColor("#33000000") else Color.parseColor("#99FFFFFF"))
            setStroke(1, if (light) Color.parseColor("#4DFFFFFF") else Color.parseColor("#1A000000"))
        }
    }

    fun notifyUsing(phoneType: Int, type: UsingType) {
        usings[phoneType] = type
        updateIndicator()
    }

    /**
     * Ends the use that phoneType started; a use ended by timeout ends the same way.
     */
    fun cancelUsing(phoneType: Int, timeout: Boolean) {
        // Removing a phoneType that was never added changes nothing, but the indicator is still
        // refreshed.
        usings.remove(phoneType)
        updateIndicator()
    }


    private fun updateIndicator() {
        // Any type other than RECORD shows the location image.
        val type = usings.values.lastOrNull()
        usingIndicator.visibility = if (type == null) View.GONE else View.VISIBLE
        if (type != null) {
            usingIndicator.setImageResource(
                if (type == UsingType.RECORD) R.drawable.fin_applet_using_record else R.drawable.fin_applet_using_location
            )
        }
    }

    /** Shows or hides the capsule, fading it when animate is set. */
    fun updateVisibility(visible: Boolean, animate: Boolean) {
        // Stops a fade that is still running, so its end action cannot hide the capsule after this
        // call.
        animate().cancel()
        if (!animate) {
            alpha = 1f
            visibility = if (visible) View.VISIBLE else View.GONE
            return
        }
        if (visible) {
            alpha = 0f
            visibility = View.VISIBLE
        }
        animate().alpha(if (visible) 1f else 0f).setDuration(200L).withEndAction {
            // After a fade-out, alpha returns to 1 so the hidden view is opaque the next time it
            // is made visible.
            if (!visible) visibility = View.GONE
            alpha = 1f
        }.start()
    }
}
