package com.syvonix.lib.applet.service

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

class NativeGlobal private constructor(private val activity: FinAppHomeActivity) {
    companion object {

        private const val TAG = "NativeGlobal"

        private val nativeGlobalCache = HashMap<String, NativeGlobal>()
    }

    @JavascriptInterface
    fun helloWorld() {
        FLog.d(TAG, "helloWorld")
    }

    @JavascriptInterface
    fun Canvas(canvasId: String): ICanvas {
        FLog.d(TAG, "Canvas create")
        // Looks up the canvas for canvasId in the CanvasManager obtained for this activity.
        return CanvasManager.obtain(activity).getCanvas(canvasId) as ICanvas
    }

    @JavascriptInterface
    fun createArrayBuffer(type: String, data: DoubleArray): Buffer {
        return when (type) {
            "Float64Array" -> DoubleBuffer.wrap(data)
            "Float32Array" -> FloatBuffer.wrap(FloatArray(data.size) { data[it].toFloat() })
            "Uint16Array", "Int16Array" -> ShortBuffer.wrap(ShortArray(data.size) { data[it].toInt().toShort() })
            "Uint8Array", "Uint8ClampedArray", "Int8Array" -> ByteBuffer.wrap(ByteArray(data.size) { data[it].toInt().toByte() })
            "BigInt64Array", "BigUint64Array" -> LongBuffer.wrap(LongArray(data.size) { data[it].toLong() })
            "Uint32Array", "Int32Array" -> IntBuffer.wrap(IntArray(data.size) { data[it].toInt() })
            else -> throw IllegalArgumentException("Unsupported argument type($type)")
        }
    }
}
