/*
 * Renders a cover's label as one TextView that fills the cover content. loadCoverData maps the
 * label's content, wrapping, ellipsis, font size, letter spacing, alignment, color, weight and
 * line height onto the TextView, and getMaxLineHeight caps the line height so all wrapped lines
 * fit the cover's height. addContent must run before loadCoverData, because setting gravity casts
 * the TextView's layout params, which exist only once the view is in the FrameLayout.
 */
package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.getTextLineCount
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtil

class LabelCoverAdapter(
    context: Context,
    iCover: ICover<LabelCoverAdapter>,
    coverView: FrameLayout
) : BaseCover(context, iCover, coverView) {
    private val textView: TextView by lazy {
        TextView(context).apply {
            maxLines = 1
        }
    }

    /**
     * Returns the tallest line height that still fits every wrapped line: the cover height minus
     * vertical padding, divided by the line count at the cover width. Example: 100 px high, no
     * padding and 2 lines gives 50. It returns null when there is no position, a zero size, no
     * lines or a negative result.
     */
    private fun getMaxLineHeight(): Int? {
        val position = iCover.coverParams.position ?: return null
        val labelW = position.width.orZero().toPx(context)
        val labelH = position.height.orZero().toPx(context)
        if (labelW < 1 || labelH < 1) return null
        val paddingTop = textView.paddingTop
        val paddingBottom = textView.paddingBottom
        val lineCount = textView.getTextLineCount(labelW)
        FLog.d("CoverViewAdapter", "getMaxLineHeight lineCount: $lineCount")
        if (lineCount < 1) return null
        val allowLineHeight = (labelH - paddingTop - paddingBottom) / lineCount
        if (allowLineHeight < 0) return null
        return allowLineHeight
    }

    override fun addContent(contentView: FrameLayout) {
        contentView.addView(textView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    override fun loadCoverData(coverParams: CoverParams) {
        textView.includeFontPadding = false
        iCover.coverParams.label?.let { label ->
            textView.text = label.content ?: ""
            // Only "nowrap" keeps a single line; any other value, including null, allows unlimited
            // lines.
            if (label.whiteSpace == "nowrap") {
                textView.isSingleLine = true
                textView.maxLines = 1
            } else {
                textView.isSingleLine = false
                textView.maxLines = Int.MAX_VALUE
            }
            textView.ellipsize = if ("ellipsis" == label.lineBreak) {
                TextUtils.TruncateAt.END
            } else null
            // The setter takes sp, while the getter on the next line returns pixels.
            textView.textSize = label.fontSize.orZero()
            if (textView.textSize > 0) {
                // letterSpacing is in ems, so the spacing is divided by the font size in the same
                // design units: 2 over 20 gives 0.1. The guard avoids dividing by zero.
                textView.letterSpacing = label.letterSpacing.orZero() / label.fontSize.orZero()
            }
            val gravity = toGravity(label.textAlign)
            textView.gravity = gravity
            (textView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
            textView.setTextColor(ColorUtil.parseColor(label.color))
            textView.typeface = if ("bold" == label.fontWeight) {
                Typeface.DEFAULT_BOLD
            } else {
                Typeface.DEFAULT
            }
            updateLineSpacing(label.lineHeight)
        }
    }

    /**
     * Unknown or null values fall back to START, the same as "left".
     */
    private fun toGravity(value: String?): Int {
        return when (value) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> Gravity.START
        }
    }

    private fun updateLineSpacing(lineHeightValue: Double?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ApiCompat.disableFallbackLineSpacing(textView)
        }
        val spacingExtra = textView.lineSpacingExtra
        val spacingMultiplier = textView.lineSpacingMultiplier
        // Font line height in pixels, taken from the paint's integer metrics.
        val fontHeight = textView.paint.getFontMetricsInt(null)
        val newlineHeight = lineHeightValue?.toPx(context).orZero()
        // Without a cap, the requested height serves as its own maximum, so nothing is cut.
        val maxLineHeight = getMaxLineHeight().orDefault(newlineHeight)
        val finalNewlineHeight = if (newlineHeight > maxLineHeight) maxLineHeight else newlineHeight
        FLog.d(
            "CoverViewAdapter",
            "newlineHeight: $finalNewlineHeight, maxLineHeight: $maxLineHeight" +
                " spacingExtra: $spacingExtra, lineSpacingMultiplier: $spacingMultiplier, fontHeight: $fontHeight"
        )
        // The extra spacing is the target height minus the font's scaled height. Example: font 40,
        // multiplier 1, and a request of 60 capped at 50 gives an add of 10. A target at or below
        // the font height leaves spacing unchanged, so lines never shrink below the font height.
        val add = finalNewlineHeight - fontHeight * spacingMultiplier
        if (add > 0) {
            FLog.d("CoverViewAdapter", "setLineSpacing add: $add, lineSpacingMultiplier: $spacingMultiplier")
            textView.setLineSpacing(add, spacingMultiplier)
        }
    }
}
