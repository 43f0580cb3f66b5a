/*
 * Keeps one registry of canvases per activity, handed out by obtain through ObjectCache and
 * canvasManagerCache. Ordinary canvases are Canvas2DViews made by createCanvas, stored by id and
 * released by destroyCanvas. For game applets, getCanvas builds canvases lazily in a separate map.
 * Both maps are emptied when the activity's lifecycle reports onDestroy.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.view.View
import com.syvonix.lib.applet.utils.ObjectCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.ThreadUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter

class CanvasManager private constructor(private val activity: FinAppHomeActivity) {

    companion object {

        private const val TAG = "CanvasManager"
        private val canvasManagerCache = HashMap<String, CanvasManager>()

        fun obtain(activity: FinAppHomeActivity): CanvasManager {
            return ObjectCache.getOrCreate(activity, canvasManagerCache) { CanvasManager(it) }
        }
    }

    private val canvasMap = HashMap<String, View>()

    //游戏场景下
    private val gameCanvasMap = HashMap<String,Any>()

    init {
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                canvasMap.clear()
                gameCanvasMap.clear()
            }
        })
    }

    /**
     * The first game canvas requested, whatever its id, is the view from ThreadUtils, and each
     * later new id gets an OffScreenCanvasV8; for example, asking for "a" and then "b" gives "a"
     * the view and "b" an off-screen canvas.
     */
    private fun getGameCanvas(canvasId: String):Any{
        val canvas =  if (gameCanvasMap.isEmpty()){
            val view = ThreadUtils.get(activity).view as View
            view.tag = canvasId
            gameCanvasMap[canvasId] = view
            view
        }else{
            if (gameCanvasMap.containsKey(canvasId)){
                gameCanvasMap[canvasId]!!
            }else{
                val offScreenCanvasV8 = OffScreenCanvasV8( canvasId,activity)
                gameCanvasMap[canvasId] = offScreenCanvasV8
                offScreenCanvasV8
            }
        }
        return canvas
    }

    fun createCanvas(canvasId: String, type: String?): View {
        FLog.d(TAG, "createCanvas canvasId=$canvasId type=$type")
        if ("webgl".equals(type, ignoreCase = true)) {
            TODO("createCanvas for webgl is not supported yet")
        } else {
            val canvas2DView = Canvas2DView(activity)
            canvas2DView.tag = canvasId
            // Reusing an id replaces the earlier view without releasing its canvas context.
            canvasMap[canvasId] = canvas2DView
            return canvas2DView
        }
    }

    fun destroyCanvas(canvasId: String) {
        // Only a Canvas2DView has its context released; an unknown id does nothing.
        canvasMap.remove(canvasId)?.let {
            if (it is Canvas2DView) {
                it.getCanvasContext().release()
            }
        }
    }

    fun getCanvas(canvasId: String): Any {
        return if (activity.getAppletContainer().finContext.finAppInfo.isGame()) {
            getGameCanvas(canvasId)
        } else {
            FLog.d(TAG, "getCanvas canvasId=$canvasId")
            // Throws NullPointerException for an id that createCanvas never stored.
            canvasMap[canvasId]!! as ICanvas
        }
    }

}
