/*
 * Parses a CSS-style font shorthand string into seven parts and turns them into an Android
 * Typeface and a pixel text size. parse splits the string on spaces and sorts each word by testing
 * a fixed sequence of patterns. If no size word or no family word is found, it returns DEFAULT
 * instead. createFont combines createTypeface and resolveTextSize into a WebPaint.Font. equals and
 * hashCode cover all seven fields, so equal shorthand strings parse to equal values.
 */
package com.syvonix.lib.applet.canvas.font

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import com.syvonix.lib.applet.modules.ext.isDigitsOnly
import com.syvonix.lib.applet.modules.log.FLog

class FontDelegate(
    private val style: String?,
    private val variant: String?,
    private val weight: String?,
    private val stretch: String?,
    private val size: String,
    private val lineHeight: String?,
    private val family: String
) {
    companion object {

        /**
         * Fallback returned by parse, equivalent to "10px sans-serif".
         */
        val DEFAULT =
            FontDelegate("normal", "normal", "normal", null, "10px", null, "sans-serif")

        /**
         * Each pattern must match the whole word, and they are tried in declaration order, so a
         * word that fits several goes to the first: "normal" always lands in style, never in
         * variant, weight or stretch.
         */
        private val STYLE_PATTERN = Regex("normal|italic|oblique")
        private val VARIANT_PATTERN = Regex("normal|small-caps")
        private val WEIGHT_PATTERN = Regex("normal|bold|100|200|300|400|500|600|700|800|900")
        private val STRETCH_PATTERN =
            Regex("normal|ultra-condensed|extra-condensed|condensed|semi-condensed|semi-expanded|expanded|extra-expanded|ultra-expanded")
        private val SIZE_PATTERN = Regex("\\d+(\\.\\d+)?(px|em|rem|%)")
        private val LINE_HEIGHT_PATTERN = Regex("\\d+(\\.\\d+)?(px|em|rem|%)|normal")
        /**
         * Matches any non-empty word, so every word left over by the earlier patterns becomes the
         * family.
         */
        private val FAMILY_PATTERN = Regex(".+")

        fun parse(font: String): FontDelegate {
            var style: String? = null
            var variant: String? = null
            var weight: String? = null
            var stretch: String? = null
            var size: String? = null
            var lineHeight: String? = null
            var family: String? = null
            // Splitting on single spaces yields empty words where spaces repeat; these match no
            // pattern, not even FAMILY_PATTERN, and are skipped.
            val words = font.split(" ")
            for (word in words) {
                when {
                    STYLE_PATTERN.matches(word) -> {
                        style = word
                    }
                    VARIANT_PATTERN.matches(word) -> {
                        variant = word
                    }
                    WEIGHT_PATTERN.matches(word) -> {
                        weight = word
                    }
                    STRETCH_PATTERN.matches(word) -> {
                        stretch = word
                    }
                    SIZE_PATTERN.matches(word) -> {
                        size = word
                    }
                    LINE_HEIGHT_PATTERN.matches(word) -> {
                        lineHeight = word
                    }
                    // A later match overwrites an earlier one, so "italic bold 12px Times New
                    // Roman" ends with style italic, weight bold, size 12px and family Roman.
                    FAMILY_PATTERN.matches(word) -> {
                        family = word
                    }
                }
            }
            return if (size != null && family != null) {
                FontDelegate(style, variant, weight, stretch, size, lineHeight, family)
            } else {
                DEFAULT
            }
        }
    }

    fun resolveTextSize(context: Context): Float {
        return try {
            // Takes the first decimal number in size, or "10" if there is none, and treats
            // whatever text remains as the unit.
            val floatPattern = Regex("\\d+(\\.\\d+)?").find(this.size)?.value ?: "10"
            val pt = floatPattern.toFloat()
            val ptUnit = this.size.replace(floatPattern, "")
            // Only "px" is kept as raw pixels; em, rem and % all become scaled pixels, so "1.5em"
            // turns into 1.5 sp scaled by screen density and the user's font scale.
            val unit = if (ptUnit == "px") TypedValue.COMPLEX_UNIT_PX else TypedValue.COMPLEX_UNIT_SP
            TypedValue.applyDimension(
                unit,
                pt,
                context.resources.displayMetrics
            )
        } catch (e: NumberFormatException) {
            // A size that cannot be read as a float is logged and gives a text size of 0.
            FLog.d("FontDelegate", "getTextSize(0) size=${this.size}")
            0f
        }
    }

    fun createFont(context: Context): WebPaint.Font {
        return WebPaint.Font(createTypeface(context), resolveTextSize(context))
    }

    fun createTypeface(context: Context): Typeface {
        return when {
            // Family names ending in .ttf or .otf are loaded from the app's assets under the fonts
            // folder, ignoring style and weight.
            family.endsWith(".ttf") || family.endsWith(".otf") -> Typeface.createFromAsset(
                context.assets,
                "fonts/${family}"
            )
            // Numeric weights such as "700" go through withWeight, bold and normal map to the
            // Typeface style constants, and a missing style or weight counts as normal. Any other
            // pairing, for example style "oblique", drops to Typeface.DEFAULT and loses the
            // family.
            style == "italic" && weight?.isDigitsOnly() == true -> withWeight(
                Typeface.create(family, Typeface.ITALIC),
                weight.toInt(), true
            )
            style == "italic" && weight == "bold" -> Typeface.create(family, Typeface.BOLD_ITALIC)
            style == "italic" && weight == "normal" -> Typeface.create(family, Typeface.ITALIC)
            style == "italic" && weight == null -> Typeface.create(family, Typeface.ITALIC)
            style == "normal" && weight?.isDigitsOnly() == true -> withWeight(
                Typeface.create(family, Typeface.NORMAL),
                weight.toInt(), false
            )
            style == "normal" && weight == "bold" -> Typeface.create(family, Typeface.BOLD)
            style == "normal" && weight == "normal" -> Typeface.create(family, Typeface.NORMAL)
            style == "normal" && weight == null -> Typeface.create(family, Typeface.NORMAL)
            style == null && weight?.isDigitsOnly() == true -> withWeight(
                Typeface.create(family, Typeface.NORMAL),
                weight.toInt(), false
            )
            style == null && weight == "bold" -> Typeface.create(family, Typeface.BOLD)
            style == null && weight == "normal" -> Typeface.create(family, Typeface.NORMAL)
            style == null && weight == null -> Typeface.create(family, Typeface.NORMAL)
            else -> Typeface.DEFAULT
        }
    }

    /**
     * Typeface.create with an explicit weight exists only from API 28; on older devices the
     * numeric weight is dropped and only italic or normal is kept.
     */
    private fun withWeight(base: Typeface, w: Int, italic: Boolean): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(base, w, italic)
        else Typeface.create(base, if (italic) Typeface.ITALIC else Typeface.NORMAL)

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is FontDelegate) {
            style == other.style &&
                    variant == other.variant &&
                    weight == other.weight &&
                    stretch == other.stretch &&
                    size == other.size &&
                    lineHeight == other.lineHeight &&
                    family == other.family
        } else {
            false
        }
    }

    /**
     * Uses the same seven fields as equals, with null counting as 0, so equal delegates hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = style?.hashCode() ?: 0
        result = 31 * result + (variant?.hashCode() ?: 0)
        result = 31 * result + (weight?.hashCode() ?: 0)
        result = 31 * result + (stretch?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + (lineHeight?.hashCode() ?: 0)
        result = 31 * result + family.hashCode()
        return result
    }

    override fun toString(): String {
        return "FontDelegate(" +
                "style=${style}, variant=${variant}, weight=${weight}, stretch=${stretch}, size=${size}, lineHeight=${lineHeight}, family=${family})"
    }
}
