/*
 * Extension helpers for views and text views. The relative-position functions walk up the parent
 * chain, adding each view's left or top offset until they reach the ancestor with the given id.
 * getTextLineCount lays the text out in a StaticLayout built from the TextView's own settings and
 * caps the result at maxLines. The two delayed-post functions share one view tag, which holds the
 * single pending runnable so it can be cancelled later. The cursor-line and rounded-outline
 * helpers stand alone.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.TargetApi
import android.graphics.Outline
import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.util.text.compat.JustificationUtils

/**
 * Recursive sum of offsets: a view at left 10 inside a parent at left 20, whose own parent has
 * viewId, gives 30. If no ancestor has viewId, the sum runs up to the root.
 */
internal fun View.getRelativeLeftTo(viewId: Int): Int {
    return if (parent is View) {
        if ((parent as View).id == viewId) {
            left
        } else {
            left + (parent as View).getRelativeLeftTo(viewId)
        }
    } else {
        left
    }
}

internal fun View.getRelativeTopTo(viewId: Int): Int {
    return if (parent is View) {
        if ((parent as View).id == viewId) {
            top
        } else {
            top + (parent as View).getRelativeTopTo(viewId)
        }
    } else {
        top
    }
}

internal fun View.getRelativePositionTo(viewId: Int): Point {
    return Point(getRelativeLeftTo(viewId), getRelativeTopTo(viewId))
}

internal val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

fun TextView.getTextLineCount(width: Int): Int {
    // Text can only use the width left after the compound paddings on both sides.
    val staticLayout = buildStaticLayout(width - compoundPaddingLeft - compoundPaddingRight)
    val line = staticLayout.lineCount
    // Caps the count at maxLines, so maxLines 3 with 5 laid-out lines returns 3.
    return if (maxLines <= line) maxLines else line
}

@TargetApi(Build.VERSION_CODES.M)
private fun TextView.buildStaticLayout(width: Int): StaticLayout {
    // A maxLines of -1 is mapped to Integer.MAX_VALUE before it reaches the builder.
    val builder = StaticLayout
        .Builder
        .obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setIncludePad(includeFontPadding)
        .setBreakStrategy(breakStrategy)
        .setHyphenationFrequency(hyphenationFrequency)
        .setMaxLines(if (maxLines == -1) Integer.MAX_VALUE else maxLines)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        JustificationUtils.setJustificationMode(builder, justificationMode)
    }
    if (ellipsize != null) {
        // Ellipsizing is applied only when the TextView has no key listener.
        if (keyListener == null) {
            builder.setEllipsize(ellipsize).setEllipsizedWidth(width)
        }
    }
    return builder.build()
}

private fun TextView.createStaticLayout(width: Int): StaticLayout {
    return StaticLayout(
        text, 0, text.length, paint, width, Layout.Alignment.ALIGN_NORMAL,
        lineSpacingMultiplier, lineSpacingExtra, includeFontPadding,
        ellipsize, width
    )
}

fun View.postDelayWithRemember(delay: Long, callback: Runnable) {
    // Cancelling first keeps at most one remembered runnable pending per view.
    cancelRememberedPostDelayed()
    val delayRunnable = object : Runnable {
        override fun run() {
            // The tag is cleared before the callback runs, so the callback can post again without
            // cancelling itself.
            setTag(R.id.fin_applet_delay_runnable, null)
            callback.run()
        }
    }
    setTag(R.id.fin_applet_delay_runnable, delayRunnable)
    postDelayed(delayRunnable, delay)
}

fun View.cancelRememberedPostDelayed() {
    val runnable = getTag(R.id.fin_applet_delay_runnable) as? Runnable ?: return
    removeCallbacks(runnable)
    setTag(R.id.fin_applet_delay_runnable, null)
}

fun TextView.getCursorLine(): Int {
    val position = selectionStart
    // Returns a 1-based line number, or -1 when there is no selection or no layout yet.
    if (position == -1) return position
    return layout?.getLineForOffset(position)?.plus(1) ?: -1
}

fun View.setViewRadius(radius: Float) {
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The outline is computed from the view's current size each time it is requested, so
            // the rounded clip follows resizes.
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
}
