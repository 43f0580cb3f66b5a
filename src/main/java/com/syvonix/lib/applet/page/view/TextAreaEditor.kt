package com.syvonix.lib.applet.page.view

import android.view.Gravity
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.page.PageCore

/**
 * The multi-line editor of a page's textarea element.
 */
class TextAreaEditor(
    pageCore: PageCore,
    layout: PageContainer,
    type: EditorView.EditorType,
    inputId: Long,
    initialized: Boolean
) : TextEditor(pageCore, layout, type, inputId, initialized) {

    init {
        getEditorView().isSingleLine = false
        getEditorView().gravity = Gravity.TOP or Gravity.START
    }

    fun initialize(params: ShowTextAreaParams) {
        place(params.style, params.defaultValue, params.placeholder, params.maxLength, params.holdKeyboard)
    }

    fun show(params: ShowTextAreaParams) {
        initialize(params)
        focus()
    }

    /**
     * Lays the text out again, after the page changed the editor's size.
     */
    fun refresh() {
        getEditorView().requestLayout()
    }

    override fun updateEvent(): String = "textarea_updateInput"
}
