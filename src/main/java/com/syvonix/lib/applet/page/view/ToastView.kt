package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject

/**
 * The page's toast and loading box, shown over the page. With a mask it also takes the page's
 * touches while it shows.
 */
class ToastView(context: Context) : FrameLayout(context) {

    private val box = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        background = GradientDrawable().apply {
            cornerRadius = 8 * resources.displayMetrics.density
            setColor(Color.parseColor("#cc000000"))
        }
    }
    private val progress = ProgressBar(context)
    private val titleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    init {
        box.addView(progress)
        box.addView(titleView)
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = View.GONE
    }

    /**
     * params is the toast's JSON: title, and "icon" "none" for a toast without the spinner.
     */
    fun show(mask: Boolean, params: String?) {
        val json = try {
            JSONObject(params ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        titleView.text = json.optString("title")
        progress.visibility = if (json.optString("icon") == "none") View.GONE else View.VISIBLE
        isClickable = mask
        visibility = View.VISIBLE
    }

    fun getTitle(): CharSequence = titleView.text

    fun hide() {
        visibility = View.GONE
    }
}
