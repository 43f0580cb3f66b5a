/*
 * Answers getTextLineHeight synchronously. It configures one reused Paint from the request's
 * style, weight, size and family, then returns the distance from the font metrics' top to bottom
 * as a string.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Paint
import android.graphics.Typeface
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.api.ApiHandlerAdapter
import org.json.JSONObject

/**
 * TextLineHeightHandler: 用于计算文本的行高
 * @param fontStyle 字体样式，有效值：'normal'、'italic'。默认值：'normal'
 * @param fontWeight 字体粗细，有效值：'normal'、'bold'。默认值：'normal'
 * @param fontSize 字体大小，numberType，默认值：16
 * @param fontFamily 字体族名称
 * @param text 文字内容
 *
 * @return 行高，单位为 px
 */
internal class TextLineHeightHandler : ApiHandlerAdapter() {
    private val paint = Paint()
    override fun handleSync(event: String, data: JSONObject): String {
        val fontStyle = data.optString("fontStyle", "normal")
        val fontWeight = data.optString("fontWeight", "normal")
        val fontSize = data.optDouble("fontSize", 16.0)
        val fontFamily = data.optString("fontFamily")
        val text = data.optString("text")

        // The Paint is shared across calls, so reset clears the typeface and size left from the
        // previous request.
        paint.reset()
        // Unrecognised values fall back to normal; for example, fontStyle 'oblique' with
        // fontWeight 'bold' gives BOLD.
        val style = if (fontStyle == "italic" && fontWeight == "bold")
            Typeface.BOLD_ITALIC
        else if (fontStyle == "italic")
            Typeface.ITALIC
        else if (fontWeight == "bold")
            Typeface.BOLD
        else Typeface.NORMAL

        paint.typeface = Typeface.create(fontFamily, style)
        paint.measureText(text)
        paint.textSize = fontSize.toFloat()
        // Metrics are read after textSize is set, so they reflect the requested size.
        return apiOk(event).put("data", paint.fontMetricsInt.bottom
            .minus(paint.fontMetricsInt.top).toString()).toString()
    }
}
