package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas
import com.syvonix.lib.applet.utils.ObjectCache
import com.syvonix.lib.applet.utils.Size2
import org.json.JSONObject

/**
 * The canvases of one activity by id: on-page and same-layer canvases register themselves while
 * attached, offscreen canvases are made here. The page's canvas commands reach a canvas's context
 * through [execute].
 */
class FinCanvasManager private constructor(private val activity: Activity) {

    companion object {
        private val instances = HashMap<String, FinCanvasManager>()

        @JvmStatic
        fun getInstance(activity: Activity): FinCanvasManager =
            ObjectCache.getOrCreate(activity, instances) { FinCanvasManager(it) }
    }

    private val canvases = LinkedHashMap<String, CanvasHost>()

    fun register(canvas: CanvasHost) {
        canvases[canvas.canvasId] = canvas
    }

    fun unregister(canvas: CanvasHost) {
        if (canvases[canvas.canvasId] === canvas) {
            canvases.remove(canvas.canvasId)
        }
    }

    fun findCanvas(canvasId: String?): CanvasHost? = canvases[canvasId]

    /**
     * An offscreen canvas of the given physical size, registered under its id.
     */
    fun createOffscreenCanvas(canvasId: String, width: Int, height: Int): OffscreenCanvas {
        val canvas = OffscreenCanvas(activity, canvasId, Size2(width, height))
        register(canvas)
        return canvas
    }

    fun releaseOffscreenCanvas(canvasId: String) {
        (canvases.remove(canvasId) as? OffscreenCanvas)?.release2()
    }

    /**
     * Runs one command on the canvas's context; an unknown id is an error.
     */
    fun execute(canvasId: String, command: JSONObject): String? {
        val canvas = canvases[canvasId] ?: throw IllegalArgumentException("no canvas $canvasId")
        return canvas.canvasContext.executeJson(command)
    }
}
