/*
 * Holds a set of observers and the last known orientation and height, and forwards only real
 * changes reported through notifyChange. Orientation changes go out first, with old and new
 * values, then height changes. Each stored value is updated only after its dispatch, so getHeight
 * still returns the previous height while observers are being called.
 */
package com.syvonix.lib.applet.utils.listeners

import android.app.Activity
import com.syvonix.lib.applet.modules.ext.CallbackUtils
import com.syvonix.lib.applet.page.OnScrollListener
import java.util.LinkedList

internal abstract class OrientationProvider(activity: Activity): OrientationSource {

    private val observers = LinkedList<OnScrollListener>()
    private var orientation = activity.resources.configuration.orientation
    /**
     * Starts at -1 so the first reported height, even 0, counts as a change.
     */
    private var height = -1

    override fun addObserver(observer: OnScrollListener) {
        // Duplicates are skipped so each observer gets one callback per change.
        if (observers.contains(observer)) return
        observers.add(observer)
    }

    override fun getHeight() = height

    override fun removeObserver(observer: OnScrollListener) {
        if (!observers.contains(observer)) return
        observers.remove(observer)
    }

    /**
     * 通知变化，派发方向及键盘高度的变化
     * @param height Int
     * @param orientation Int
     * @param keyboardShowing Boolean
     */
    open fun notifyChange(height: Int, orientation: Int, keyboardShowing: Boolean) {
        if (orientation != this.orientation) {
            CallbackUtils.forEach(observers) {
                // Passes the stored old orientation and the new one before the stored value is
                // replaced.
                it.onOrientationChanged(this.orientation, orientation)
            }
            this.orientation = orientation
        }

        if (this.height != height) {
            CallbackUtils.forEach(observers) {
                it.onHeightChanged(height, orientation, keyboardShowing)
            }
            this.height = height
        }
    }
}
