/*
 * Builds an alert dialog whose buttons report to an optional listener: the positive button passes
 * true and the negative button passes false, with no input text either way. The message's line
 * limit, two unless changed, is applied when the dialog creates its views.
 */
package com.syvonix.lib.applet.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView

/**
 * A title, a message and up to two buttons; each button tells its listener whether it confirmed.
 */
class ConfirmDialog(context: Context) : AlertDialog(context) {

    interface OnConfirmListener {
        fun onConfirm(input: String?, confirmed: Boolean)
    }

    private var maxLines = 2

    fun setMaxLines(lines: Int) {
        maxLines = lines
    }

    fun setPositiveButton(textId: Int, listener: OnConfirmListener?) {
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(textId)) { _, _ ->
            listener?.onConfirm(null, true)
        }
    }

    fun setNegativeButton(textId: Int, listener: OnConfirmListener?) {
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(textId)) { _, _ ->
            listener?.onConfirm(null, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The message view exists only after super.onCreate builds the layout, so the limit is set
        // here; if no message view is found, the limit is skipped.
        findViewById<TextView>(android.R.id.message)?.maxLines = maxLines
    }
}
