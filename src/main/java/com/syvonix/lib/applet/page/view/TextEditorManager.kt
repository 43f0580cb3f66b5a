/*
 * Keeps native input and textarea editors for a page, keyed by inputId in two LongSparseArrays,
 * and routes page calls to them by parsing JSON params with Gson and answering through
 * pageCore.invokeCallback. An editor is created on the first get or show call for its id and
 * reused after that. Removal calls drop the editor from its map at once and post the view removal
 * to the UI thread. The editor set through setPageCore is the active one: keyboard height and
 * orientation events reach it only while its view is active, and otherwise closing the keyboard
 * undoes the translation and scroll recorded by setFontScale. Keyboard events arrive only between
 * onResume and onPause, since those add and remove this as a listener on the keyboard height
 * provider.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.util.LongSparseArray
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONException
import org.json.JSONObject

internal class TextEditorManager(
    private val activity: Activity,
    private val pageCore: PageCore,
    private val textEditorsLayout: PageContainer
) : PageHost {

    /**
     * Input editors by inputId; the map is allocated only on first access.
     */
    private val inputs: LongSparseArray<InputEditor> by lazy {
        LongSparseArray<InputEditor>()
    }
    /**
     * Textarea editors by inputId, kept in a separate map so an input and a textarea may use the
     * same id.
     */
    private val textAreas: LongSparseArray<TextAreaEditor> by lazy {
        LongSparseArray<TextAreaEditor>()
    }

    /**
     * Active editor set through setPageCore; it is nulled when its entry is removed or in
     * onDestroy, so later keyboard events no longer reach it.
     */
    private var textEditor: TextEditor? = null

    override fun setPageCore(textEditor: TextEditor) {
        this.textEditor = textEditor
    }

    /**
     * Returns the active editor view's inputId, or -1 when there is no active editor or no view.
     */
    override fun getLastActiveTime(): Long = textEditor?.getEditorView()?.inputId ?: -1

    /**
     * Last translation that setFontScale applied to both the editor layout and the web view.
     */
    var translationY: Float = 0f

    /**
     * Net vertical scroll applied by setFontScale, summed over calls so that a single
     * scrollBy(-scrollY) can undo it.
     */
    private var scrollY: Int = 0

    override fun getTextEditorsLayout(): PageContainer = textEditorsLayout

    override fun getScrollY(): Int = scrollY

    override fun setScrollY(scrollY: Int) {
        this.scrollY = scrollY
    }

    override fun onOrientationChanged(oldOrientation: Int, newOrientation: Int) {
        FLog.d(TAG, "onOrientationChanged $oldOrientation, $newOrientation")
        // Orientation changes are dropped when no editor view is active, since no fallback is
        // passed.
        runIfEditorReady(OrientationAction(newOrientation))
    }

    private class OrientationAction(private val orientation: Int) : (TextEditor?) -> Unit {

        override fun invoke(editor: TextEditor?) {
            editor?.onOrientationChanged(orientation)
        }
    }

    override fun onHeightChanged(height: Int, orientation: Int, isLandScape: Boolean) {
        FLog.d(TAG, "onKeyboardHeightChanged $height, $orientation, $isLandScape")
        // With an active editor the height goes to that editor; otherwise only a height of 0 leads
        // to the reset below.
        runIfEditorReady(KeyboardHeightAction(height)) {
            // Keyboard closed without an active editor: undo any shift applied to the page
            if (height == 0) {
                FLog.d(TAG, "onKeyboardHeightChanged adjustByTranslationY:$translationY adjustByScrollYBy:$scrollY")
                // A null argument leaves that part untouched; for example, translationY -300 and
                // scrollY 120 give setFontScale(0f, -120), which brings the translation back to 0
                // and the scroll total back to 0.
                setFontScale(
                    if (translationY == 0f) null else 0f,
                    if (scrollY == 0) null else -scrollY
                )
            }
        }
    }

    private class KeyboardHeightAction(private val size: Int) : (TextEditor?) -> Unit {

        override fun invoke(editor: TextEditor?) {
            editor?.onKeyboardHeightChanged(size)
        }
    }

    override fun onDestroy() {
        // Stops keyboard events and forgets every editor, including the active one.
        pageCore.keyboardHeightProvider.removeListener(this)
        inputs.clear()
        textAreas.clear()
        textEditor = null
    }

    override fun onPause() {
        // Paired with onResume, so keyboard height events are received only while the page is
        // resumed.
        pageCore.keyboardHeightProvider.removeListener(this)
    }

    override fun onResume() {
        pageCore.keyboardHeightProvider.addListener(this)
    }

    /**
     * Runs func only if the active editor's view reports isActive(); a null editor, a null view or
     * an inactive view runs otherwise instead, when one is given.
     */
    private fun runIfEditorReady(func: (TextEditor?) -> Unit, otherwise: (() -> Unit)? = null) {
        if (textEditor?.getEditorView()?.isActive() == true) {
            func(textEditor)
        } else {
            otherwise?.invoke()
        }
    }

    override fun setFontScale(translationY: Float?, scrollBy: Int?) {
        // The same shift is applied to the editor layout and to the web view, so the two move in
        // step.
        val webView = pageCore.pageWebView.innerView
        if (translationY != null) {
            textEditorsLayout.translationY = translationY
            webView.translationY = translationY
            this.translationY = translationY
        }
        // scrollBy is relative and scrollY adds it up, so starting from 0, calls of 80 and then 40
        // leave scrollY at 120.
        if (scrollBy != null) {
            textEditorsLayout.scrollBy(0, scrollBy)
            webView.scrollBy(0, scrollBy)
            this.scrollY = scrollY + scrollBy
        }
    }

    override fun getPage(params: String?): EditorView? {
        // Returns null for blank or unparsable params or a missing inputId.
        val entity = parseInputParams(params) ?: return null
        val inputId = entity.inputId ?: return null
        // Reuses the existing editor for this id; a new editor is stored and then initialized with
        // the parsed params, so initialize runs only when the editor is created.
        val editor = inputs.get(inputId) ?: InputEditor(
            pageCore,
            textEditorsLayout,
            EditorView.EditorType.INPUT,
            inputId,
            true
        ).also {
            inputs.put(inputId, it)
            it.initialize(entity)
        }
        return editor.getEditorView()
    }

    override fun getPageById(params: String?): EditorView? {
        // Same get-or-create steps as getPage, using the textarea map and textarea params.
        val entity = parseTextAreaParams(params) ?: return null
        val inputId = entity.inputId ?: return null
        val editor = textAreas.get(inputId) ?: TextAreaEditor(
            pageCore,
            textEditorsLayout,
            EditorView.EditorType.TEXTAREA,
            inputId,
            true
        ).also {
            textAreas.put(inputId, it)
            it.initialize(entity)
        }
        return editor.getEditorView()
    }

    override fun updateInput(params: String?, callbackId: String?) {
        applyInputUpdate("updateInput", params, callbackId)
    }

    override fun showKeyboard(params: String?, callbackId: String?) {
        val entity = parseInputParams(params)
        val inputId = entity?.inputId
        // A parse failure and a missing inputId both answer with a showKeyboard failure.
        if (entity == null || inputId == null) {
            notifyFailure("showKeyboard", callbackId)
            return
        }
        // Unlike getPage, a newly created editor is not initialized here; show receives the params
        // on every call.
        val editor = inputs.get(inputId) ?: InputEditor(
            pageCore,
            textEditorsLayout,
            EditorView.EditorType.INPUT,
            inputId,
            false
        ).also {
            inputs.put(inputId, it)
        }
        editor.show(entity)
        if (!callbackId.isNullOrBlank()) {
            // The success payload is {"inputId": id}; if put throws, the callback still receives
            // an empty object.
            val result = JSONObject().also { json ->
                try {
                    json.put("inputId", inputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            pageCore.invokeCallback(callbackId, result.toString())
        }
    }

    override fun updateParam(params: String?, callbackId: String?) {
        val entity = parseTextAreaParams(params)
        val inputId = entity?.inputId
        if (entity == null || inputId == null) {
            // Textarea counterpart of showKeyboard; its failures are reported under the name
            // textarea_showKeyboard.
            notifyFailure("textarea_showKeyboard", callbackId)
            return
        }
        val editor = textAreas.get(inputId) ?: TextAreaEditor(
            pageCore,
            textEditorsLayout,
            EditorView.EditorType.TEXTAREA,
            inputId,
            false
        ).also {
            textAreas.put(inputId, it)
        }
        editor.show(entity)
        if (!callbackId.isNullOrBlank()) {
            val result = JSONObject().also { json ->
                try {
                    json.put("inputId", inputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            pageCore.invokeCallback(callbackId, result.toString())
        }
    }

    override fun evaluateScript(params: String?, callbackId: String?) {
        applyTextAreaUpdate("textarea_updateInput", params, callbackId)
    }

    override fun notifyEvent(params: String?, callbackId: String?) {
        applyTextAreaUpdate("updateNativeTextArea", params, callbackId)
    }

    private fun applyInputUpdate(event: String, params: String?, callbackId: String?) {
        // Blank params and Gson errors each send one failure, while parsed params without an
        // inputId return without any callback.
        if (params.isNullOrBlank()) {
            notifyFailure(event, callbackId)
            return
        }
        val inputId = try {
            gSon.fromJson(params, UpdateInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailure(event, callbackId)
            null
        }?.inputId
        // Null here means either the catch already sent the failure or the JSON had no inputId.
        if (inputId == null) {
            return
        }
        // When no editor is registered under the id, the caller gets a failure named by event.
        inputs[inputId]?.update(params, callbackId) ?: notifyFailure(event, callbackId)
    }

    private fun applyTextAreaUpdate(event: String, params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            notifyFailure(event, callbackId)
            return
        }
        val inputId = try {
            gSon.fromJson(params, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailure(event, callbackId)
            null
        }?.inputId
        if (inputId == null) {
            return
        }
        // When no textarea editor is registered under the id, the caller gets a failure named by
        // event.
        textAreas[inputId]?.update(params, callbackId) ?: notifyFailure(event, callbackId)
    }

    override fun reset() {
        (textEditor?.getEditorView())?.let {
            // Nothing happens without an active view or when that view holds the keyboard;
            // otherwise the custom keyboard or the system keyboard is hidden, depending on the
            // view.
            if (it.isHoldKeyboard()) {
                return
            }
            if (it.isCustomKeyboard()) {
                pageCore.host.getCustomKeyboardManager().hideKeyboard()
            } else {
                KeyboardUtils.hideKeyboard(activity)
            }
        }
    }

    override fun getSessionInfo(): Pair<Int?, Int?>? {
        val editTextContainer = textEditor?.getEditorView()
        // No selection is reported unless the active view has focus.
        if (editTextContainer == null || !editTextContainer.hasFocus()) {
            return null
        }
        val start: Int = editTextContainer.selectionStart
        val end: Int = editTextContainer.selectionEnd
        return start to end
    }

    override fun setParam(params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            notifyFailure("removeNativeInput", callbackId)
            return
        }
        val inputId = try {
            // optLong yields 0 when inputId is absent, so that case ends at the lookup below
            // rather than here; null comes only from the catch.
            JSONObject(params).optLong("inputId")
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailure("removeNativeInput", callbackId)
            null
        }
        if (inputId == null) {
            return
        }
        val editor = inputs[inputId]
        if (editor == null) {
            notifyFailure("removeNativeInput", callbackId)
            return
        }

        // View removal is posted to the UI thread while the map entry goes at once, so later calls
        // already miss this editor.
        activity.runOnUiThread {
            textEditorsLayout.removeView(editor.getEditorView())
        }
        inputs.remove(inputId)

        // Dropping the active reference keeps keyboard events from reaching a removed editor.
        if (textEditor == editor) {
            textEditor = null
        }
    }

    override fun setAttribute(params: String?, callbackId: String?) {
        applyInputUpdate("updateNativeInput", params, callbackId)
    }

    /**
     * Textarea counterpart of setParam, with failures reported as removeNativeTextArea.
     */
    override fun dispatchEvent(params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            notifyFailure("removeNativeTextArea", callbackId)
            return
        }
        val inputId = try {
            JSONObject(params).optLong("inputId")
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailure("removeNativeTextArea", callbackId)
            null
        }
        if (inputId == null) {
            return
        }
        val editor = textAreas[inputId]
        if (editor == null) {
            notifyFailure("removeNativeTextArea", callbackId)
            return
        }

        activity.runOnUiThread {
            textEditorsLayout.removeView(editor.getEditorView())
        }
        textAreas.remove(inputId)

        if (textEditor == editor) {
            textEditor = null
        }
    }

    /**
     * Refreshes only when the active editor is a TextAreaEditor; an active input editor or no
     * editor leads to no action.
     */
    override fun clearHistory() {
        (textEditor as? TextAreaEditor)?.refresh()
    }

    private fun notifyFailure(method: String, callbackId: String?) {
        // A failure is sent only when both the method name and the callbackId are non-blank;
        // otherwise it is dropped.
        if (method.isBlank() || callbackId.isNullOrBlank()) {
            return
        }
        pageCore.invokeCallback(callbackId, apiFailString(method))
    }

    private fun parseInputParams(params: String?): ShowInputParams? {
        if (params.isNullOrBlank()) {
            return null
        }
        return try {
            gSon.fromJson(params, ShowInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseTextAreaParams(params: String?): ShowTextAreaParams? {
        // Only empty params are rejected here, so whitespace-only text is passed on to Gson.
        if (params.isNullOrEmpty()) {
            return null
        }
        return try {
            gSon.fromJson(params, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        private const val TAG = "TextEditorManager"
    }
}
