/*
 * Builds the pull-to-refresh header for FinRefreshLayout: a white frame with a small spinning view
 * and a status text beside it, centred. The layout drives it through the RefreshHeader callbacks.
 * onScroll swaps the text between the pulling and will-refresh tips as the drag percent crosses 1.
 * onRefresh starts the spinner and shows the loading text, and onComplete stops the spinner.
 * onReset and onPrepare put back the pulling tip. The readyToRefresh flag remembers which side of
 * the threshold the last drag was on, so the text changes only when that side changes.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.px2sp
import com.syvonix.lib.applet.modules.log.FLog

class DefaultHeader(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    val chrysanthemumView: ChrysanthemumView
    val textView: TextView
    /**
     * Is true once the drag has passed the full header height and has not dropped back below it.
     */
    private var readyToRefresh = false

    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

        val container = FrameLayout(context)
        addView(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (container.layoutParams as LayoutParams).apply {
            gravity = Gravity.CENTER
        }

        val chrysanthemumContainer = RelativeLayout(context)
        container.addView(
            chrysanthemumContainer,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // These margins add space above and below the spinner row, and that space is part
                // of the height reported by getHeaderHeight.
                topMargin = dp2px(32)
                bottomMargin = dp2px(40)
            })

        chrysanthemumView = ChrysanthemumView(context).apply {
            // The id is needed so the text view can be placed END_OF the spinner in the
            // RelativeLayout.
            id = R.id.refresh_header_chrysanthemum_view
        }
        chrysanthemumContainer.addView(
            chrysanthemumView, RelativeLayout.LayoutParams(
                dp2px(20),
                dp2px(20)
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            })

        textView = TextView(context).apply {
            setTextSize(this@DefaultHeader.px2sp(36))
            setText(R.string.fin_applet_pull_down_pulling_tip)
            setTextColor(ContextCompat.getColor(context, R.color.color_888888))
        }
        chrysanthemumContainer.addView(
            textView, RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.END_OF, R.id.refresh_header_chrysanthemum_view)
                leftMargin = dp2px(7)
            })
    }

    override fun getStartDelay(): Long {
        return 0
    }

    override fun getEndDelay(): Long {
        return 0
    }

    override fun getHeaderHeight(): Int {
        // This is the laid-out height, so it is 0 until the first layout pass.
        return height
    }

    override fun getMaxDragHeight(): Int {
        // The drag may reach four times the header height; for example, a 120 px header allows 480
        // px.
        return height * 4
    }

    override fun onRefresh(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onRefresh")
        chrysanthemumView.start()
        textView.setText(R.string.fin_applet_loading)
    }

    override fun onReset(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onReset")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onPrepare(refreshLayout: FinRefreshLayout) {
        FLog.d(TAG, "onPrepare")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onComplete(refreshLayout: FinRefreshLayout, complete: Boolean) {
        FLog.d(TAG, "onComplete")
        // Only the spinner stops here; the loading text stays until onReset restores the pulling
        // tip.
        chrysanthemumView.stop()
    }

    override fun onScroll(refreshLayout: FinRefreshLayout, position: Int, percent: Float, refreshing: Boolean) {
        FLog.d(TAG, "onScroll $position $percent $refreshing $readyToRefresh")
        // While refreshing, the loading text must not be overwritten by drag progress.
        if (refreshing) return
        // For example, a drag going from 0.8 to 1.05 sets the will-refresh tip once; going back to
        // 0.9 restores the pulling tip once.
        if (percent >= 1f && !readyToRefresh) {
            readyToRefresh = true
            textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
        } else if (percent < 1f && readyToRefresh){
            readyToRefresh = false
            textView.setText(R.string.fin_applet_pull_down_pulling_tip)
        }
    }

    companion object {
        private const val TAG = "DefaultHeader"
    }
}
