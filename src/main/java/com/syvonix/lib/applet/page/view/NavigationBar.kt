package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * The bar at the top of an applet page or SDK screen: a back button, the title and, on applet
 * pages, the capsule. Its style is "default" (shown), "custom"/"customV2" (the page draws its own)
 * or "hide".
 */
class NavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    val leftButton = ImageView(context).apply {
        id = R.id.fin_applet_navigation_back
        setImageResource(R.drawable.fin_applet_navigation_back)
        scaleType = ImageView.ScaleType.CENTER
    }
    val titleView = TextView(context).apply {
        id = R.id.fin_applet_navigation_title
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        maxLines = 1
    }
    /** The bar's loading spinner, before the title (showNavigationBarLoading). */
    val loadingView = ProgressBar(context).apply { visibility = View.GONE }
    private var navigationStyle = "default"
    var capsuleView: CapsuleView? = null
        private set

    init {
        val density = resources.displayMetrics.density
        minimumHeight = (44 * density).toInt()
        setBackgroundColor(Color.WHITE)
        addView(leftButton, LayoutParams((44 * density).toInt(), (44 * density).toInt()).apply {
            addRule(ALIGN_PARENT_START)
            addRule(CENTER_VERTICAL)
        })
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, (44 * density).toInt()).apply {
            addRule(CENTER_IN_PARENT)
        })
        addView(loadingView, LayoutParams((20 * density).toInt(), (20 * density).toInt()).apply {
            addRule(START_OF, R.id.fin_applet_navigation_title)
            addRule(CENTER_VERTICAL)
        })
        // An SDK screen's back button closes the screen until the screen sets its own.
        leftButton.setOnClickListener { (context as? Activity)?.onBackPressed() }
    }

    fun setTitle(title: String?) {
        titleView.text = title.orEmpty()
    }


    fun setLoading(loading: Boolean) {
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Black text and back button on light bars, white on dark ones.
     */
    fun setTextColor(color: Int) {
        titleView.setTextColor(color)
        leftButton.setColorFilter(color)
    }

    fun setNavigationStyle(style: String) {
        navigationStyle = style
        val bar = style == "default"
        titleView.visibility = if (bar) View.VISIBLE else View.GONE
        leftButton.visibility = if (bar) leftButton.visibility else View.GONE
    }


    /** Keeps the centred title clear of the capsule at the bar's end (the capsule's width on both sides). */
    fun setAdaptToCapsule(adapt: Boolean) {
        val inset = if (adapt) (96 * resources.displayMetrics.density).toInt() else 0
        titleView.setPadding(inset, 0, inset, 0)
    }

    fun setLeftButtonVisible(visible: Boolean) {
        leftButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnLeftButtonClickListener(listener: OnClickListener?) {
        leftButton.setOnClickListener(listener)
    }

    /**
     * Moves the capsule into the bar, at its end.
     */
    fun attachCapsuleView(capsuleView: CapsuleView, layoutParams: ViewGroup.LayoutParams?) {
        (capsuleView.parent as? ViewGroup)?.removeView(capsuleView)
        val params = (layoutParams as? LayoutParams)
            ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_END)
        params.addRule(CENTER_VERTICAL)
        addView(capsuleView, params)
        this.capsuleView = capsuleView
    }
}
