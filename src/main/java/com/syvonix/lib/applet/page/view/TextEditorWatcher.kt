/*
 * Forwards text changes from an edit field to a TextEditor as updateValue followed by
 * dispatchInput, but only between startListening and stopListening. When the text is fully deleted
 * and the editor's shouldNotifyOnClear allows it, onTextChanged sends the change early. It then
 * sets clearDispatched, so the afterTextChanged that follows for the same edit skips its own send.
 */
package com.syvonix.lib.applet.page.view

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.modules.log.FLog

internal class TextEditorWatcher(private val textEditor: TextEditor) : TextWatcher {

    private var listening = false

    /**
     * Set when onTextChanged has already sent the input event for a full deletion.
     */
    private var clearDispatched = false

    fun startListening() {
        listening = true
    }

    fun stopListening() {
        listening = false
    }

    override fun afterTextChanged(s: Editable) {
        FLog.d(TAG, "afterTextChanged $s")
        if (listening && !clearDispatched) {
            textEditor.updateValue(s.toString(), false)
            textEditor.dispatchInput()
        }
        // Reset after every change, so only the edit that set the flag is skipped.
        clearDispatched = false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FLog.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FLog.d(TAG, "onTextChanged $s, $start, $before, $count")
        // Text was fully deleted
        if (listening && textEditor.shouldNotifyOnClear() && s.isEmpty() && before > 0 && count == 0) {
            // For example, clearing "ab" arrives as an empty s with before 2 and count 0.
            textEditor.updateValue(s.toString(), false)
            textEditor.dispatchInput()
            clearDispatched = true
        }
    }

    companion object {
        private const val TAG = "TextEditorWatcher"
    }
}
