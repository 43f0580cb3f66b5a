package com.syvonix.lib.applet.service

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.utils.ObjectCache
import org.json.JSONObject
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

/**
 * The object the service scripts reach the applet's canvases through, on either engine (the name
 * [JS_INTERFACE]): one per applet activity.
 */
class NativeGlobal private constructor(private val activity: FinAppHomeActivity) {
    companion object {

        private const val TAG = "NativeGlobal"

        const val JS_INTERFACE = "NativeGlobal"

        private val nativeGlobalCache = HashMap<String, NativeGlobal>()

        @JvmStatic
        fun obtain(activity: FinAppHomeActivity): NativeGlobal =
            ObjectCache.getOrCreate(activity, nativeGlobalCache) { NativeGlobal(it) }
    }

    private val canvases: FinCanvasManager
        get() = FinCanvasManager.getInstance(activity)

    /**
     * Runs one command of the script (JSON: draw, getImageData, measureText, toTempFilePath) on the
     * on-page or offscreen canvas of that id and answers its result. toTempFilePath names its file
     * in the applet's temp folder (finfile://temp/...) and is answered that path. An unknown id, a
     * malformed command or a file outside the temp folder throws, to the script.
     */
    @JavascriptInterface
    fun execute(canvasId: String, command: String): String? {
        val json = JSONObject(command)
        if (json.optString("method") != "toTempFilePath") {
            return canvases.execute(canvasId, json)
        }
        val path = json.getJSONArray("data").getString(0)
        val appConfig = activity.getAppletContainer().appConfig
        val file = File(appConfig.getLocalFileAbsolutePath(activity, path)).canonicalFile
        require(AppletTempDirProvider.createByAppConfig(activity, appConfig).getDirsForRead().any { file.startsWith(it.canonicalFile) }) {
            "toTempFilePath needs a path in the applet's temp folder: $path"
        }
        json.getJSONArray("data").put(0, file.path)
        canvases.execute(canvasId, json)
        return path
    }

    /** An offscreen canvas of that size (physical pixels), drawn on by [execute] under its id. */
    @JavascriptInterface
    fun createOffscreenCanvas(canvasId: String, width: Int, height: Int) {
        canvases.createOffscreenCanvas(canvasId, width, height)
    }

    @JavascriptInterface
    fun releaseOffscreenCanvas(canvasId: String) {
        canvases.releaseOffscreenCanvas(canvasId)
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
            "Uint32Array", "Int32Array" -> IntBuffer.wrap(IntArray(data.size) { data[it].toLong().toInt() })
            else -> throw IllegalArgumentException("Unsupported argument type($type)")
        }
    }
}
