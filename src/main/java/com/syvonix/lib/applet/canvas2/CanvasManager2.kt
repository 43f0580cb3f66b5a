/*
 * Keeps one canvas registry per host activity, obtained through the activity scope's getOrPut,
 * which is given a constructor for a new one. Canvases with an id live in a map keyed by that id,
 * and canvases without one live in a list. The register, promote and remove methods move canvases
 * between the two under the instance lock. A lifecycle observer added at construction empties both
 * when the activity is destroyed.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope
import java.util.LinkedList
import java.util.WeakHashMap

class CanvasManager2 private constructor(activity: FinAppHomeActivity) {
    private val unnamedCanvas: LinkedList<V8Canvas> by lazy {
        LinkedList<V8Canvas>()
    }

    /**
     * Keys are held weakly, so an entry can vanish once its id string is no longer referenced
     * elsewhere.
     */
    private val canvasMap: WeakHashMap<String, V8Canvas> by lazy {
        WeakHashMap<String, V8Canvas>()
    }

    @Synchronized
    fun removeCanvas(v8Canvas: V8Canvas) {
        // Identity check: if another canvas has since taken the same id, its entry is left in
        // place.
        if (canvasMap[v8Canvas.getCanvasId()] === v8Canvas) {
            canvasMap.remove(v8Canvas.getCanvasId())
        }
        unnamedCanvas.remove(v8Canvas)
    }

    @Synchronized
    fun promoteAnonymous(v8Canvas: V8Canvas) {
        if (v8Canvas.getCanvasId().isEmpty()) {
            return
        }
        // An id already claimed by another canvas leaves this one where it was, for example still
        // in the unnamed list.
        if (canvasMap.containsKey(v8Canvas.getCanvasId())) {
            return
        } else {
            canvasMap[v8Canvas.getCanvasId()] = v8Canvas
            unnamedCanvas.remove(v8Canvas)
        }
    }

    @Synchronized
    fun registerCanvas(v8Canvas: V8Canvas) {
        if (v8Canvas.getCanvasId().isEmpty()) {
            if (!unnamedCanvas.contains(v8Canvas)) {
                unnamedCanvas.add(v8Canvas)
            }
        } else {
            // A second canvas with the same id replaces the first mapping.
            canvasMap[v8Canvas.getCanvasId()] = v8Canvas
        }
    }

    @Synchronized
    private fun clearCanvases() {
        canvasMap.clear()
        unnamedCanvas.clear()
    }

    init {
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                clearCanvases()
            }
        })
    }

    companion object {
        private val activityScope: FinAppHomeActivityScope<CanvasManager2> by lazy {
            FinAppHomeActivityScope<CanvasManager2>()
        }

        fun forActivity(activity: FinAppHomeActivity): CanvasManager2 {
            return activityScope.getOrPut(activity) {
                CanvasManager2(activity)
            }
        }
    }
}
