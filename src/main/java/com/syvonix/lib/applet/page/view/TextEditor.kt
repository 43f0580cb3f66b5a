/*
 * Owns one EditorView and its TextEditorWatcher. place sizes the view and adds it to the page
 * container, focus starts the watcher and opens the keyboard, and focus changes publish keyboard
 * show and complete events carrying inputId, value and cursor. updateValue keeps value and the
 * view's text in step. update applies a page's JSON update and then answers its callback under the
 * event name the subclass supplies.
 */
package com.syvonix.lib.applet.page.view

import android.graphics.Color
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.model.EditorStyle
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONObject

/**
 * One native editor of a page: its EditorView placed over the element, its text reported to the
 * page as the user types.
 */
abstract class TextEditor(
    protected val pageCore: PageCore,
    protected val layout: PageContainer,
    type: EditorView.EditorType,
    val inputId: Long,
    initialized: Boolean
) {
    private val editorView = EditorView(pageCore.context, type, inputId)
    private val watcher = TextEditorWatcher(this)

    var value: String = ""
        private set

    init {
        editorView.setBackgroundColor(Color.TRANSPARENT)
        editorView.setPadding(0, 0, 0, 0)
        editorView.gravity = Gravity.CENTER_VERTICAL
        editorView.addTextChangedListener(watcher)
        // On focus this editor becomes the page's current input. On blur it clears that only if it
        // is still current, so another editor that has already taken focus keeps it.
        editorView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                pageCore.currentInputId = inputId
                pageCore.textEditorManager.setPageCore(this)
                publish("onKeyboardShow")
            } else {
                if (pageCore.currentInputId == inputId) pageCore.currentInputId = -1
                publish("onKeyboardComplete")
            }
        }
        // An editor that is not yet initialized reports nothing until focus starts the watcher.
        if (initialized) {
            watcher.startListening()
        }
    }

    fun getEditorView(): EditorView = editorView

    open fun shouldNotifyOnClear(): Boolean = true

    fun updateValue(value: String, setText: Boolean) {
        this.value = value
        // The watcher is paused so that text set here is not reported back as typing, and the
        // cursor moves to the end. With setText false, only value changes.
        if (setText && editorView.text.toString() != value) {
            watcher.stopListening()
            editorView.setText(value)
            editorView.setSelection(value.length)
            watcher.startListening()
        }
    }

    fun dispatchInput() {
        publish("onKeyboardValueChange")
    }

    private fun publish(event: String) {
        val json = JSONObject()
            .put("inputId", inputId)
            .put("value", value)
            .put("cursor", editorView.selectionEnd)
        pageCore.publishEvent(event, json.toString())
    }

    fun onOrientationChanged(orientation: Int) {
        editorView.requestLayout()
    }

    /**
     * Moves the page up when the keyboard would cover the editor, back down when it closes.
     */
    fun onKeyboardHeightChanged(height: Int) {
        val manager = pageCore.textEditorManager
        // A zero height resets the shift; otherwise the shift is passed as negative pixels. For
        // example, an editor bottom of 1800 with root 2400 and keyboard 900 leaves 1500 visible,
        // so -300 is passed. An editor already above the visible bottom passes nothing.
        if (height == 0) {
            manager.setFontScale(0f, null)
            return
        }
        val location = IntArray(2)
        editorView.getLocationInWindow(location)
        val bottom = location[1] + editorView.height
        val visibleBottom = pageCore.rootView.height - height
        if (bottom > visibleBottom) {
            manager.setFontScale((visibleBottom - bottom).toFloat(), null)
        }
    }

    protected fun place(style: EditorStyle?, defaultValue: String?, placeholder: String?, maxLength: Int?, holdKeyboard: Boolean) {
        val context = pageCore.context
        // The existing params are reused, so style fields left null keep their earlier sizes and
        // margins. Style values are in dp.
        val lp = (editorView.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        style?.let {
            it.width?.let { w -> lp.width = DensityUtils.dp2px(context, w) }
            it.height?.let { h -> lp.height = DensityUtils.dp2px(context, h) }
            it.left?.let { l -> lp.leftMargin = DensityUtils.dp2px(context, l) }
            it.top?.let { t -> lp.topMargin = DensityUtils.dp2px(context, t) }
            it.fontSize?.let { size -> editorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size) }
            it.color?.let { color -> editorView.setTextColor(ColorUtil.parseColor(color)) }
        }
        placeholder?.let { editorView.hint = it }
        // A null or non-positive maxLength leaves the current filters unchanged.
        if (maxLength != null && maxLength > 0) {
            editorView.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        editorView.holdKeyboard = holdKeyboard
        // The first call to place adds the view to the container; later calls only replace its
        // layout params.
        if (editorView.parent == null) {
            layout.addView(editorView, lp)
        } else {
            editorView.layoutParams = lp
        }
        // Set last, so the length filter above already applies to this text.
        defaultValue?.let { updateValue(it, true) }
    }

    protected fun focus() {
        // Started before focusing so that the first keystrokes are reported.
        watcher.startListening()
        editorView.requestFocus()
        KeyboardUtils.showKeyboard(editorView)
    }

    /**
     * Applies an update from the page: value, placeholder and style, each when given.
     */
    fun update(params: String, callbackId: String?) {
        val event = updateEvent()
        // Invalid JSON answers the callback with a failure and changes nothing.
        val json = try {
            JSONObject(params)
        } catch (e: Exception) {
            pageCore.invokeCallback(callbackId, apiFailString(event))
            return
        }
        if (json.has("value")) {
            updateValue(json.optString("value"), true)
        }
        if (json.has("placeholder")) {
            editorView.hint = json.optString("placeholder")
        }
        json.optJSONObject("style")?.let {
            // Only the style is placed again; the null arguments leave value, hint and filters as
            // they are, and holdKeyboard keeps its current setting.
            place(gSon.fromJson(it.toString(), EditorStyle::class.java), null, null, null, editorView.holdKeyboard)
        }
        pageCore.invokeCallback(callbackId, apiOkString(event))
    }

    protected abstract fun updateEvent(): String
}
