/*
 * Measures the soft keyboard height with two untouchable popups, each 1 px wide and full height,
 * anchored bottom-start on the activity's decor view. The probe popup is resized by the input
 * method, the ruler is not. show displays only the probe and hooks its layout listener. Each probe
 * layout change dismisses and re-shows the ruler, and once the ruler lays out, the gap between the
 * two bottoms goes to notifyChange. dismiss removes both popups and unhooks the listener.
 */
package com.syvonix.lib.applet.utils.listeners

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.syvonix.lib.applet.modules.ext.justAs

/**
 * [RulerPopupProvider]实现思路基于尺子原理：尺子布局不受键盘影响，探针布局随键盘调整大小，两者底部之差即为键盘高度。
 */
internal class RulerPopupProvider(activity: Activity) : OrientationProvider(activity) {

    // 尺子布局，注册监听，重置布局，使大小始终与探针布局保持一致，使侦测不受其它Window干扰
    private val rulerPopup: PopupWindow

    // 探针布局，注册监听，侦测键盘高度
    private val probePopup: PopupWindow

    // 探针布局变化监听
    private val layoutListener: ProbeLayoutListener

    private var callback: RulerCallback? = null

    init {
        callback?.createRulerPopup(activity)
        // Matching the parent's height makes the ruler's bottom sit at the window bottom.
        rulerPopup = PopupWindow(activity).apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            width = 1
            height = ViewGroup.LayoutParams.MATCH_PARENT
            // The ruler ignores the input method, so its bottom is not pushed up by the keyboard.
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }
        callback?.createProbePopup(activity)
        probePopup = PopupWindow(activity).apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            width = 1
            height = ViewGroup.LayoutParams.MATCH_PARENT
            // ADJUST_RESIZE with INPUT_METHOD_NEEDED makes the probe shrink by the keyboard's
            // height, so its bottom rises.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }
        layoutListener = ProbeLayoutListener(activity)
    }

    fun show() {
        probePopup.showAtLocation(decorView, Gravity.BOTTOM or Gravity.START, 0, 0)
        // The listener is added after showing, and every later probe layout triggers a new
        // measurement.
        probePopup.contentView.addOnLayoutChangeListener(layoutListener)
    }

    fun dismiss() {
        dismissPopups()
    }

    fun dismissPopups() {
        if (rulerPopup.isShowing) {
            rulerPopup.dismiss()
        }
        probePopup.dismiss()
        // Unhooking stops further measurements once the probe is gone.
        probePopup.contentView.removeOnLayoutChangeListener(layoutListener)
    }

    /**
     * 获取[Activity]的DecorView
     */
    private val decorView: View
        get() = rulerPopup.contentView.context.justAs<Activity>().window.decorView

    /**
     * 探针布局变化监听，重新弹出尺子布局，测量两者底部之差并通知键盘高度变化
     */
    private inner class ProbeLayoutListener(private val activity: Activity) : View.OnLayoutChangeListener {

        /**
         * Reused on every measurement to avoid allocating new rects.
         */
        private val rulerRect = Rect()
        private val probeRect = Rect()

        override fun onLayoutChange(
            view: View?, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // 探针布局变化后，重新弹出尺子布局，待其布局完成后再测量
            if (view != null) {
                // The ruler is dismissed first so it is laid out again against the current window
                // state.
                if (rulerPopup.isShowing) {
                    rulerPopup.dismiss()
                }

                // A finishing or destroyed activity gets no new ruler window, and the ruler stays
                // dismissed.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                rulerPopup.showAtLocation(decorView, Gravity.BOTTOM or Gravity.START, 0, 0)
                // This is a one-shot listener that removes itself on the first layout, so each
                // re-show measures once.
                rulerPopup.contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View?, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        if (view != null) {
                            rulerPopup.contentView.removeOnLayoutChangeListener(this)
                            rulerPopup.contentView.getGlobalVisibleRect(rulerRect)
                            probePopup.contentView.getGlobalVisibleRect(probeRect)
                            // For example, a ruler bottom of 2340 and a probe bottom of 1500 give
                            // 840, reported as keyboard showing; equal bottoms give 0, reported as
                            // hidden.
                            val change = rulerRect.bottom - probeRect.bottom
                            // notifyChange forwards this only if it differs from the stored
                            // height.
                            notifyChange(change, activity.resources.configuration.orientation, change > 0)
                            callback?.onBottomChanged(view, probeRect.bottom, rulerRect.bottom)
                        }
                    }
                })
            }
        }
    }

    /**
     * Hooks reached through the callback field at popup creation and after each measurement, with
     * both bottoms passed on.
     */
    internal class RulerCallback {

        fun createProbePopup(activity: Activity): PopupWindow? {
            return null
        }

        fun createRulerPopup(activity: Activity): PopupWindow? {
            return null
        }

        fun onBottomChanged(view: View, probeBottom: Int, rulerBottom: Int) {
        }
    }
}
