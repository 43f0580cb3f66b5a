package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig

/**
 * A spinner with a message on a dark panel while an applet screen's work runs (appConfig: the
 * applet's settings the screen runs under); the back key doesn't close it.
 */
class LoadingDialog(context: Context, @Suppress("UNUSED_PARAMETER") appConfig: AppConfig?) : Dialog(context) {

    private val messageView = TextView(context)

    init {
        val density = context.resources.displayMetrics.density
        messageView.setTextColor(Color.WHITE)
        messageView.gravity = Gravity.CENTER
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val pad = (20 * density).toInt()
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                cornerRadius = 8 * density
                setColor(Color.argb(204, 0, 0, 0))
            }
            addView(ProgressBar(context))
            addView(messageView)
        }
        setContentView(panel)
        setCancelable(false)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun setMessage(resId: Int): LoadingDialog {
        messageView.text = context.getString(resId)
        return this
    }
}
