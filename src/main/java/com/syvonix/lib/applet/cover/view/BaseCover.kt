/*
 * Positions and styles a floating cover view from CoverParams. attach stores the params on the
 * ICover, inserts the cover frame into its parent, lets the subclass add content through
 * addContent, then runs updateLayout. updateLayout merges new params into the stored ones and
 * converts dp to pixels. It then picks a translation by one of three placement rules, applies
 * style, z-order and visibility, and finally calls loadCoverData. requestLayout is issued only
 * when width or height changed.
 */
package com.syvonix.lib.applet.cover.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.dpToPxInt
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.toFloat
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * cover is the frame that is added to the parent and transformed; iCover holds the params and the
 * content view.
 */
abstract class BaseCover(val context: Context, val iCover: ICover<out BaseCover>, private val cover: FrameLayout) {

    /**
     * Corner radius and stroke width come in dp and are converted to pixels here, while
     * borderColor arrives already parsed.
     */
    private fun createBackground(bgColor: String, borderColor: Int, borderWidth: Float, borderRadius: Float): Drawable {
        val color = ColorUtil.parseColor(bgColor)
        val radius = context.dpToPx(borderRadius).toFloat()
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setStroke(borderWidth.dpToPxInt(context), borderColor)
            setColor(color)
        }
    }

    /**
     * Called only for label width, and values above 100 pass through unchanged. At density 3.0 the
     * ratio is about 1.091 and scaled about 1.113, which is over the cap, so 80 becomes 83.2. At
     * density 2.0 scaled is about 0.742, under the cap, so 80 shrinks to about 59.3.
     */
    private fun scaleSize(textSize: Float): Float {
        var scale = textSize
        if (textSize <= 100) {
            // 根据分辨率调整label的大小, 基准屏幕 2.75, 放大比例最多 4%
            val ratio = context.resources.displayMetrics.density / 2.75F
            val scaled = (1 + 0.02F) * ratio
            scale *= if (scaled - 1 > 0.04F) 1 + 0.04F else scaled
        }
        return scale
    }

    /**
     * A parent that is itself an ICover takes the cover through addCover. Otherwise the frame is
     * added at full width and wrap-content height, which updateLayout overrides when a position is
     * set.
     */
    fun attach(parent: FrameLayout, coverParams: CoverParams) {
        iCover.coverParams = coverParams
        cover.tag = coverParams.viewId
        if (parent is ICover<*>) {
            parent.addCover(iCover)
        } else {
            parent.addView(
                cover,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        addContent(iCover.contentView)
        updateLayout(coverParams)
    }

    abstract fun addContent(contentView: FrameLayout)

    fun updateLayout(coverParams: CoverParams) {
        // Everything below reads the merged stored params, except the label check and
        // loadCoverData, which receive the incoming params.
        iCover.coverParams.update(coverParams)
        var needRequestLayout = false
        // The cover must already carry FrameLayout.LayoutParams, or the cast below throws.
        iCover.coverParams.position?.let { position ->
            val lp = cover.layoutParams as FrameLayout.LayoutParams
            // Label的默认宽高处理
            val hasLabelContent = this is LabelCoverAdapter && coverParams.label?.content.isNotEmpty()

            val widthDp = position.width.toFloat()
            val width = context.dpToPx(if (hasLabelContent) scaleSize(widthDp) else widthDp)
            val height = context.dpToPx(position.height.toFloat())

            if (width != lp.width) {
                lp.width = width
                needRequestLayout = true
            }

            if (height != lp.height) {
                lp.height = height
                needRequestLayout = true
            }
            val parentCover = iCover.parentCover
            // Explicit offsets win when offsetTop is set. A cover nested in another cover is
            // placed relative to that parent. Otherwise the absolute position is corrected by
            // ancestor margins.
            if (position.offsetTop != null) {
                cover.translationX = context.dpToPx(position.offsetLeft.toFloat()).toFloat()
                cover.translationY = context.dpToPx(position.offsetTop.toFloat()).toFloat()
            } else if (parentCover is ICover<*>) {
                // Keyboard accessory children keep their own absolute left and top without
                // subtracting the parent's.
                if (iCover.coverParams.inKeyboardAccessory == true) {
                    cover.translationX = context.dpToPx(position.left.toFloat()).toFloat()
                    cover.translationY = context.dpToPx(position.top.toFloat()).toFloat()
                } else {
                    // Example: left 100dp under a parent at left 40dp gives 60dp, which is 180px
                    // at density 3.
                    val parentPosition = parentCover.coverParams.position
                    val parentTop = context.dpToPx(parentPosition?.top.toFloat())
                    val parentLeft = context.dpToPx(parentPosition?.left.toFloat())
                    cover.translationX = (context.dpToPx(position.left.toFloat()) - parentLeft).toFloat()
                    cover.translationY = (context.dpToPx(position.top.toFloat()) - parentTop).toFloat()
                }
            } else {
                // Sums the left and top margins of each ancestor of the content view up to a
                // FinWebView or a non-View parent. In a full-screen player these margins are
                // skipped and the position is used as is.
                var p: ViewParent? = iCover.contentView.parent
                val paddingX: Int
                val paddingY: Int
                val playerWindowView = (context as? Activity)?.findViewById<ViewGroup>(
                    R.id.fin_applet_player_window
                ) as? PlayerWindowView
                if (playerWindowView?.isFullScreen() == true) {
                    paddingX = 0
                    paddingY = 0
                } else{
                    var x = 0
                    var y = 0
                    while(p != null && p is View && p !is FinWebView) {
                        val view = p as View
                        val lp = view.layoutParams
                        if (lp is ViewGroup.MarginLayoutParams) {
                            x += lp.leftMargin
                            y += lp.topMargin
                        }
                        p = view.parent
                    }
                    paddingX = x
                    paddingY = y
                }
                cover.translationX = (context.dpToPx(position.left.toFloat()) - paddingX).toFloat()
                cover.translationY = (context.dpToPx(position.top.toFloat()) - paddingY).toFloat()
            }
        }

        iCover.coverParams.style?.let {
            cover.background = createBackground(
                it.bgColor,
                ColorUtil.parseColor(it.borderColor.orDefault("#00000000")),
                it.borderWidth.toFloat(),
                it.borderRadius.toFloat()
            )
            cover.clipToOutline = true
            cover.outlineProvider = ViewOutlineProvider.BACKGROUND
            it.padding?.let { padding ->
                if (padding.size > 3) {
                    cover.setPadding(
                        padding[3].toPx(context),
                        padding[0].toPx(context),
                        padding[1].toPx(context),
                        padding[2].toPx(context)
                    )
                }
            }
            val scaleX = it.scaleX
            val scaleY = it.scaleY

            // A scale of exactly zero on either axis hides the cover as GONE, while a missing
            // scale leaves it visible and unscaled.
            cover.visibility = if (scaleX == 0F || scaleY == 0F) {
                View.GONE
            } else {
                View.VISIBLE
            }

            it.scaleX?.let {
                cover.scaleX = it
            }
            it.scaleY?.let {
                cover.scaleY = it
            }

            it.rotate?.let {
                cover.rotation = it
            }

            it.opacity?.let {
                cover.alpha = it
            }
        }

        iCover.coverParams.zIndex?.let {
            cover.z = it.toFloat()
        }

        loadCoverData(coverParams)

        if (needRequestLayout) {
            cover.requestLayout()
        }
    }

    abstract fun loadCoverData(coverParams: CoverParams)
}
