/*
 * Full-size frame that holds a draggable vConsole button and, once created, the console web view
 * beneath it. A ViewDragHelper lets the user drag the button within bounds derived from the insets
 * that updateInsets stores. After each move the button's layout params are rewritten so the
 * dragged position persists across layouts. When updateInsets animates, it also pulls the button
 * back inside those bounds after layout and makes it visible unless the web view is showing.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.TextView

import androidx.customview.widget.ViewDragHelper

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.FinWebViewClient
import com.syvonix.lib.applet.utils.ViewUtils

@SuppressLint("ViewConstructor")
internal class VConsoleView(private val host: Host) : FrameLayout(host.activity) {

    /**
     * Starts INVISIBLE; only an animated updateInsets shows it, and only while the web view is not
     * visible.
     */
    val vConsoleBtn: TextView = TextView(context).apply {
        visibility = View.INVISIBLE
        setBackgroundResource(R.drawable.fin_applet_btn_console)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        setTextColor(Color.WHITE)
        text = "vConsole"
    }

    var vConsoleWebView: FinWebView? = null
    private var topInset = 0
    private var bottomInset = 0
    /**
     * Lower bound for the button's bottom margin in updateVConsoleBtnPosition and updateInsets;
     * the manager sets 0 for component hosts.
     */
    internal var vConsoleBtnMarginBottom = DensityUtils.dpToPx(this, 15)
    /**
     * Lets the button overhang each side by this amount: the horizontal clamp allows left from
     * -edgeMargin to width - child.width + edgeMargin.
     */
    private val edgeMargin = DensityUtils.dpToPx(this, 10.5f)
    private val dragHelper: ViewDragHelper

    class VConsoleWebView(
        context: Context,
        finAppConfig: FinAppConfig,
        disableTbs: Boolean?
    ) : FinWebView(
        context,
        finAppConfig,
        false,
        disableTbs
    ) {
        override fun tag(): String = "VConsoleWebView"
    }

    init {
        val dragCallback = object : ViewDragHelper.Callback() {
            // Keeps top between bottomInset - edgeMargin and maxHeight - max(topInset -
            // edgeMargin, vConsoleBtnMarginBottom). E.g. height 1000, button 96, insets 0, margin
            // 30, edgeMargin 21 gives a range of -21 to 874.
            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                val maxHeight = height - child.height
                // Keep the button above the bottom margin and below the top inset
                val preferredMaxHeight =
                    maxHeight - (topInset - edgeMargin).coerceAtLeast(vConsoleBtnMarginBottom)
                return top.coerceAtMost(preferredMaxHeight).coerceAtLeast(bottomInset - edgeMargin)
            }

            override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
                val maxWidth = width - child.width + edgeMargin
                return left.coerceAtMost(maxWidth).coerceAtLeast(-edgeMargin)
            }

            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                return child === vConsoleBtn
            }

            // A positive range lets the helper start a drag on that axis; the actual bounds come
            // from the clamp methods.
            override fun getViewHorizontalDragRange(child: View): Int {
                return 1
            }

            override fun getViewVerticalDragRange(child: View): Int {
                return 1
            }

            override fun onViewPositionChanged(
                changedView: View,
                left: Int,
                top: Int,
                dx: Int,
                dy: Int
            ) {
                // Re-anchors the margins to the bottom-left corner, so the next layout pass keeps
                // the dragged position instead of snapping back to bottom-end.
                if (changedView === vConsoleBtn) {
                    val lp = vConsoleBtn.layoutParams
                    (lp as FrameLayout.LayoutParams).apply {
                        gravity = Gravity.BOTTOM
                        leftMargin = vConsoleBtn.left
                        bottomMargin = this@VConsoleView.height - vConsoleBtn.bottom
                    }
                }
            }
        }

        dragHelper = ViewDragHelper.create(this, dragCallback)

        // 106x48 dp, anchored at bottom-end.
        val lp = LayoutParams(DensityUtils.dpToPx(this, 106), DensityUtils.dpToPx(this, 48))
        lp.gravity = Gravity.BOTTOM or Gravity.END
        lp.bottomMargin = vConsoleBtnMarginBottom
        addView(vConsoleBtn, lp)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // In component hosts a down event asks the parent found by ViewUtils not to intercept, so
        // the parent does not take the drag.
        if (host.isComponent && ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val viewParent: ViewParent? = ViewUtils.findViewParent(this)
            viewParent?.requestDisallowInterceptTouchEvent(true)
        }
        return dragHelper.shouldInterceptTouchEvent(ev!!)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        dragHelper.processTouchEvent(event!!)
        // Returning false leaves touches the helper and children do not use to views beneath the
        // overlay.
        return false
    }

    /**
     * Inserted at index 0, so it is drawn below the button, GONE and transparent. Storing it in
     * vConsoleWebView is what the manager's null check uses to tell that creation is done.
     */
    fun createWebView(): FinWebView {
        val config = host.finAppConfig
        val disableTbs = host.finAppInfo.isDisableTbs
        val finWebView = VConsoleWebView(context, config, disableTbs).apply {
            visibility = View.GONE
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
        vConsoleWebView = finWebView
        finWebView.setWebViewClient(FinWebViewClient(host, null))
        addView(finWebView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        return finWebView
    }

    /**
     * Discards any dragged position; bottomMargin is max(topInset - edgeMargin,
     * vConsoleBtnMarginBottom), e.g. topInset 100, edgeMargin 21, margin 30 gives 79.
     */
    fun updateVConsoleBtnPosition() {
        val lp = vConsoleBtn.layoutParams
        lp as LayoutParams
        lp.gravity = Gravity.BOTTOM or Gravity.END
        lp.bottomMargin = (topInset - edgeMargin).coerceAtLeast(vConsoleBtnMarginBottom)
        vConsoleBtn.layoutParams = lp
    }

    fun updateInsets(bottom: Int, top: Int, animate: Boolean) {
        bottomInset = bottom
        topInset = top
        // Without animate the insets are only stored, for later drags and
        // updateVConsoleBtnPosition.
        if (animate) {
            post {
                val height = height
                // Skipped while the frame has not been laid out yet.
                if (height == 0) {
                    return@post
                }
                val lp = vConsoleBtn.layoutParams
                lp as LayoutParams
                // E.g. height 1000, bottom 50, button 96, edgeMargin 21 gives limit 875; a larger
                // margin drops to 875, but never below vConsoleBtnMarginBottom.
                val limit = height - bottom - vConsoleBtn.height + edgeMargin
                if (lp.bottomMargin > limit) {
                    lp.bottomMargin = limit.coerceAtLeast(vConsoleBtnMarginBottom)
                    vConsoleBtn.layoutParams = lp
                }
                // A button whose bottom edge lies past limit - top is reset to the same margin
                // updateVConsoleBtnPosition uses.
                if (vConsoleBtn.bottom > limit - top) {
                    lp.bottomMargin = (topInset - edgeMargin).coerceAtLeast(vConsoleBtnMarginBottom)
                    vConsoleBtn.layoutParams = lp
                }
                if (vConsoleWebView?.visibility != View.VISIBLE) {
                    vConsoleBtn.visibility = View.VISIBLE
                }
            }
        }
    }
}
