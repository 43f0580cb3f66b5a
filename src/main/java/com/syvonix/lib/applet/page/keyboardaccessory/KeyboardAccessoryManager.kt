/*
 * Keeps one accessory view per input id inside a KeyboardDismissLayout and answers the page API
 * calls that insert, update and remove them. Each of those three calls parses a JSON
 * KeyboardAccessoryParams with Gson, then reports through pageCore.invokeCallback under the
 * matching API name. The insert and remove paths, and onDestroy, change the map of views and the
 * layout's children together. isVisibleAt shows an accessory at a bottom margin, removeById hides
 * the layout, and getSize reports the tallest visible accessory.
 */
package com.syvonix.lib.applet.page.keyboardaccessory

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.google.gson.Gson
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.ext.toNumber
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore

class KeyboardAccessoryManager(
    private val pageCore: PageCore,
    private val keyboardAccessoryLayout: KeyboardDismissLayout
) : PageStateHolder {

    private val context by lazy { pageCore.context }

    private val gSon by lazy { Gson() }

    /**
     * Keyed by inputId. mutableMapOf keeps insertion order, and getSize walks the views in that
     * order.
     */
    private val keyboardAccessories by lazy { mutableMapOf<Long, KeyboardAccessoryView>() }

    /**
     * Wraps the apiOkString and apiFailString results; a null failure message becomes empty.
     */
    fun notifySuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallback(callbackId, apiOkString(apiName))
    }

    fun notifyFailure(callbackId: String?, apiName: String, message: String?) {
        pageCore.invokeCallback(callbackId, apiFailString(apiName, message.orEmpty()))
    }

    /**
     * Blank or unparseable JSON reports a failure and stops there. A parse that yields null
     * without throwing invokes no callback.
     */
    override fun addEntry(bottomMargin: Int, paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "insertKeyboardAccessory $bottomMargin, $paramsJson, $callbackId")
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        if (paramsJson.isNullOrBlank()) {
            notifyFailure(callbackId, "insertKeyboardAccessory", "Params is $paramsJson")
        } else {
            try {
                keyboardAccessoryParams = gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java) as KeyboardAccessoryParams?
            } catch (e: Exception) {
                e.printStackTrace()
                notifyFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
            }
        }
        if (keyboardAccessoryParams != null) {
            // Any view already registered for this inputId is removed first and not
            // duplicated.
            val oldView = findById(keyboardAccessoryParams.inputId)
            if (oldView != null) {
                keyboardAccessoryLayout.removeView(oldView)
                keyboardAccessories.remove(keyboardAccessoryParams.inputId)
            }
            // The view starts GONE unless its params are not hidden and their inputId is
            // pageCore's current input.
            val accessoryView = KeyboardAccessoryView(context, keyboardAccessoryParams)
            updateVisibility(keyboardAccessoryParams, accessoryView)
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            // Pinned to the bottom of the layout; isVisibleAt later lifts it by bottomMargin.
            layoutParams.gravity = Gravity.BOTTOM
            keyboardAccessoryLayout.addView(accessoryView, layoutParams)
            keyboardAccessories[keyboardAccessoryParams.inputId] = accessoryView
            // Success is reported before the optional show, so the callback does not depend on
            // what isVisibleAt returns.
            notifySuccess(callbackId, "insertKeyboardAccessory")
            // A positive margin shows the new view at once and hides every other view; otherwise
            // the layout's own visibility is left as it was.
            if (bottomMargin > 0) {
                isVisibleAt(keyboardAccessoryParams.inputId, bottomMargin)
            }
        }
    }

    /**
     * Removes the accessory only when both inputId and id match the stored view. The layout is set
     * GONE once no accessories remain.
     */
    override fun putPair(paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "removeKeyboardAccessory $paramsJson, $callbackId")
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        if (paramsJson.isNullOrBlank()) {
            notifyFailure(callbackId, "removeKeyboardAccessory", "Params is $paramsJson")
        } else {
            try {
                keyboardAccessoryParams = gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java) as KeyboardAccessoryParams?
            } catch (e: Exception) {
                e.printStackTrace()
                notifyFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
            }
        }
        if (keyboardAccessoryParams != null) {
            val keyboardAccessoryView = findKeyboardAccessory(keyboardAccessoryParams)
            if (keyboardAccessoryView == null) {
                notifyFailure(callbackId, "removeKeyboardAccessory", "The keyboard-accessory was not found")
            } else {
                keyboardAccessoryLayout.removeView(keyboardAccessoryView)
                keyboardAccessories.remove(keyboardAccessoryParams.inputId)
                if (keyboardAccessories.isEmpty()) {
                    keyboardAccessoryLayout.visibility = View.GONE
                }
                notifySuccess(callbackId, "removeKeyboardAccessory")
            }
        }
    }

    /**
     * Hides the layout and drops every view and map entry; later addEntry calls can fill it again.
     */
    override fun onDestroy() {
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessoryLayout.removeAllViews()
        keyboardAccessories.clear()
    }

    /**
     * Visibility is set from the new params before they reach the view, and the view keeps its old
     * style when the new style is null.
     */
    override fun setPair(paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "updateKeyboardAccessory $paramsJson, $callbackId")
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        if (paramsJson.isNullOrBlank()) {
            notifyFailure(callbackId, "updateKeyboardAccessory", "Params is $paramsJson")
        } else {
            try {
                keyboardAccessoryParams = gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java) as KeyboardAccessoryParams?
            } catch (e: Exception) {
                e.printStackTrace()
                notifyFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
            }
        }
        if (keyboardAccessoryParams != null) {
            val keyboardAccessoryView = findKeyboardAccessory(keyboardAccessoryParams)
            if (keyboardAccessoryView == null) {
                notifyFailure(callbackId, "updateKeyboardAccessory", "The keyboard-accessory was not found")
            } else {
                updateVisibility(keyboardAccessoryParams, keyboardAccessoryView)
                keyboardAccessoryView.updateParams(keyboardAccessoryParams)
                notifySuccess(callbackId, "updateKeyboardAccessory")
            }
        }
    }

    override fun findById(inputId: Long): KeyboardAccessoryView? {
        return keyboardAccessories[inputId]
    }

    /**
     * Every other accessory is hidden first, even when inputId has no view. Only in portrait is
     * the layout made visible and the margin applied; in any other orientation the method returns
     * false and leaves the target view's visibility as it was.
     */
    override fun isVisibleAt(inputId: Long, bottomMargin: Int): Boolean {
        keyboardAccessories.filter { it.key != inputId }.forEach {
            it.value.hide()
        }
        val keyboardAccessoryView = keyboardAccessories[inputId] ?: return false

        if (context.screenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            keyboardAccessoryLayout.visibility = View.VISIBLE
            keyboardAccessoryView.updateBottomMargin(bottomMargin)
            return true
        }

        return false
    }

    /**
     * Hides the whole layout even when inputId has no view. The view stays registered, so
     * isVisibleAt can show it again.
     */
    override fun removeById(inputId: Long) {
        keyboardAccessoryLayout.visibility = View.GONE
        val keyboardAccessoryView = keyboardAccessories[inputId]
        keyboardAccessoryView?.hide()
    }

    // Height of the accessory whose visible height is the largest
    override fun getSize(): Int {
        // Example: view A (visible, 40 px) followed by view B (visible, 120 px) gives 120. A later
        // view of equal height does not replace an earlier one, because the comparison is strict.
        if (keyboardAccessoryLayout.visibility != View.VISIBLE) return 0

        if (keyboardAccessories.isEmpty()) return 0
        var max: MutableMap.MutableEntry<Long, KeyboardAccessoryView>? = null
        val iterator = keyboardAccessories.iterator()
        if (iterator.hasNext()) {
            max = iterator.next()
            if (iterator.hasNext()) {
                var maxValue = if (max.value.visibility == View.VISIBLE) max.value.height else 0
                do {
                    val next = iterator.next()
                    val nextValue = if (next.value.visibility == View.VISIBLE) next.value.height else 0
                    if (maxValue < nextValue) {
                        max = next
                        maxValue = nextValue
                    }
                } while (iterator.hasNext())
            }
        }
        return (max?.value?.height).toNumber().toInt()
    }

    private fun updateVisibility(params: KeyboardAccessoryParams, keyboardAccessoryView: KeyboardAccessoryView) {
        // Example: params for input 7 while input 3 is current give GONE, as does hide = true for
        // any input.
        if (params.hide || pageCore.currentInputId != params.inputId) {
            keyboardAccessoryView.visibility = View.GONE
        } else {
            keyboardAccessoryView.visibility = View.VISIBLE
        }
    }

    /**
     * A match on inputId with a different id counts as not found, so update and remove fail for
     * it.
     */
    fun findKeyboardAccessory(params: KeyboardAccessoryParams): KeyboardAccessoryView? {
        return findById(params.inputId)?.takeIf { it.params.id == params.id }
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }
}
