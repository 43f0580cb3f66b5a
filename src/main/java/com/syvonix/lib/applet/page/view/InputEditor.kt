/*
 * Configures a TextEditor as a single-line field. Each show re-applies the page's params,
 * switching between a password input type and the plain one, and then focuses the field.
 */
package com.syvonix.lib.applet.page.view

import android.text.InputType
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.page.PageCore

/**
 * The one-line editor of a page's input element.
 */
class InputEditor(
    pageCore: PageCore,
    layout: PageContainer,
    type: EditorView.EditorType,
    inputId: Long,
    initialized: Boolean
) : TextEditor(pageCore, layout, type, inputId, initialized) {

    init {
        getEditorView().isSingleLine = true
    }

    /**
     * Read after the init block above, so it holds the single-line type; it is restored when a
     * non-password show reuses this editor.
     */
    private val plainInputType = getEditorView().inputType

    fun initialize(params: ShowInputParams) {
        if (params.password) {
            getEditorView().inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else if (getEditorView().inputType != plainInputType) {
            getEditorView().inputType = plainInputType
        }
        place(params.style, params.defaultValue, params.placeholder, params.maxLength, params.holdKeyboard)
    }

    fun show(params: ShowInputParams) {
        initialize(params)
        focus()
    }

    override fun updateEvent(): String = "updateInput"
}
