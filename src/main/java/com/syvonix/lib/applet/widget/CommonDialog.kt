package com.syvonix.lib.applet.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.CheckBox

/**
 * A title, a message (with a check box under it when asked) and a confirm button, beside a cancel
 * button unless it is a single-button dialog. The confirm listener hears the button's text and
 * whether the check box was ticked.
 */
class CommonDialog(context: Context) : AlertDialog(context) {

    interface OnConfirmListener {
        fun onConfirm(s: String, fromCheckBox: Boolean)
    }

    private var checkBox: CheckBox? = null
    private var singleButton = false

    fun setTitleText(title: String) {
        setTitle(title)
    }

    fun setContent(content: String, showCheckBox: Boolean, checkBoxText: String) {
        setMessage(content)
        if (showCheckBox) {
            checkBox = CheckBox(context).apply { text = checkBoxText }
            setView(checkBox)
        }
    }

    fun setSingleButton() {
        singleButton = true
    }

    fun setConfirmButton(text: String, listener: OnConfirmListener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text) { _, _ ->
            listener.onConfirm(text, checkBox?.isChecked == true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!singleButton) {
            setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
        }
        super.onCreate(savedInstanceState)
    }
}
