package com.syvonix.lib.applet.page.view

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.modules.log.FLog

internal class TextEditorWatcher(private val textEditor: TextEditor) : TextWatcher {

    /**
     * Off at first, so text set before startListening raises no input event.
     */
    private var listening = false

    fun startListening() {
        listening = true
    }

    fun stopListening() {
        listening = false
    }

    override fun afterTextChanged(s: Editable) {
        FLog.d(TAG, "afterTextChanged $s")
        if (listening) {
            // The new value is stored before the input event is sent.
            textEditor.updateValue(s.toString(), false)
            textEditor.dispatchInput()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FLog.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FLog.d(TAG, "onTextChanged $s, $start, $before, $count")
        // Text was fully deleted
        if (textEditor.shouldNotifyOnClear() && s.isEmpty() && before > 0 && count == 0) {
            textEditor.dispatchInput()
        }
    }

    companion object {
        private const val TAG = "TextEditorWatcher"
    }
}
