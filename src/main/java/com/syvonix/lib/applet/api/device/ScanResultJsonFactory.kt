package com.syvonix.lib.applet.api.device

import android.graphics.RectF
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The result of a scan as the page reads it: the decoded text, the code's format, its raw bytes
 * (Base64; the text's UTF-8 bytes when the decoder gave none) and, when known, the area of the frame
 * that held the code ([left, top, width, height]).
 */
object ScanResultJsonFactory {

    @JvmStatic
    fun create(result: String, scanType: String, rawBytes: ByteArray?, area: RectF?): JSONObject {
        val bytes = rawBytes ?: result.toByteArray(Charsets.UTF_8)
        return JSONObject().apply {
            put("result", result)
            put("scanType", scanType)
            put("charSet", "utf-8")
            put("rawData", Base64.encodeToString(bytes, Base64.NO_WRAP))
            if (area != null) {
                put("scanArea", JSONArray().put(area.left.toDouble()).put(area.top.toDouble())
                    .put(area.width().toDouble()).put(area.height().toDouble()))
            }
        }
    }
}
