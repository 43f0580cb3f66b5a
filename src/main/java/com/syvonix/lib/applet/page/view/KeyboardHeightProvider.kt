/*
 * Registers itself for the decor view's layout events when the first listener is added. On each
 * layout it derives the keyboard height from the visible frame and passes any change to every
 * listener, together with the current orientation. dismiss drops the listeners and unregisters.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.page.OnScrollListener

/**
 * Watches the activity's visible area and tells its listeners the soft keyboard's height whenever
 * it changes (0 once the keyboard closes).
 */
class KeyboardHeightProvider(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    private val listeners = LinkedHashSet<OnScrollListener>()
    private var lastHeight = 0
    private var attached = false

    fun addListener(listener: OnScrollListener) {
        listeners.add(listener)
        // Registers only once, however many listeners are added; removing the last listener leaves
        // the registration in place.
        if (!attached) {
            activity.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
            attached = true
        }
    }

    fun removeListener(listener: OnScrollListener) {
        listeners.remove(listener)
    }

    fun dismiss() {
        listeners.clear()
        if (attached) {
            activity.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            attached = false
        }
    }

    override fun onGlobalLayout() {
        val decor = activity.window?.decorView ?: return
        val rect = Rect()
        decor.getWindowVisibleDisplayFrame(rect)
        val navBar = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) decor.rootWindowInsets?.stableInsetBottom ?: 0 else 0
        // The height is whatever lies below the visible frame, minus the bottom navigation inset:
        // root 2400, visible bottom 1500 and inset 126 give 774. A negative result becomes 0.
        val height = (decor.rootView.height - rect.bottom - navBar).coerceAtLeast(0)
        if (height != lastHeight) {
            notifyHeight(height)
        }
    }

    fun notifyHeight(height: Int) {
        lastHeight = height
        val orientation = activity.resources.configuration.orientation
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        // Iterates over a copy so a listener can remove itself while it is being notified.
        listeners.toList().forEach { it.onHeightChanged(height, orientation, landscape) }
    }
}
