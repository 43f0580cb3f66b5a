package com.syvonix.lib.applet.main

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.canvas2.V8CanvasView
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope

/**
 * What a game's V8 runtime needs of its home activity: the canvas view it runs on. One per home
 * activity.
 */
class FinAppHomeManager private constructor(private val activity: FinAppHomeActivity) {

    private val waiting = ArrayList<(V8CanvasView) -> Unit>()

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        findCanvasView(activity.window.decorView)?.let { runWaiting(it) }
    }

    /**
     * Runs [action] on the main thread with the activity's V8 canvas view: at once when the
     * activity shows one, else once one is laid out in it. Waiting actions run in the order given.
     */
    fun doOnCanvasView(action: (V8CanvasView) -> Unit) {
        activity.runOnUiThread {
            val view = findCanvasView(activity.window.decorView)
            if (view != null && waiting.isEmpty()) {
                action(view)
            } else {
                if (waiting.isEmpty()) {
                    activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                }
                waiting.add(action)
            }
        }
    }

    private fun runWaiting(view: V8CanvasView) {
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        val actions = ArrayList(waiting)
        waiting.clear()
        actions.forEach { it(view) }
    }

    private fun findCanvasView(view: View): V8CanvasView? {
        if (view is V8CanvasView) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findCanvasView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    companion object {
        private val scope = FinAppHomeActivityScope<FinAppHomeManager>()

        @JvmStatic
        fun get(activity: FinAppHomeActivity): FinAppHomeManager = scope.getOrPut(activity) { FinAppHomeManager(activity) }
    }
}
