package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * What a page shows in place of its content when it fails to load: the error's title and, for the
 * errors that allow it, a retry button.
 */
class ErrorView(context: Context) : LinearLayout(context) {

    private val titleView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#333333"))
    }

    val retryButton = Button(context).apply {
        setText(R.string.fin_applet_retry)
        visibility = View.GONE
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(retryButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun getTitle(): CharSequence = titleView.text

    fun setRetryVisible(visible: Boolean) {
        retryButton.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
