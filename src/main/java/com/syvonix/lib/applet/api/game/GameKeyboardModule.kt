/*
 * Shows a text input bar docked at the bottom of the activity window for a game, driven by three
 * API calls that show, update and hide it, and reports typed text back to the game as events.
 * Showing configures the lazily built EditText and confirm button, attaches a keyboard observer
 * and adds the bar to the window's decor view. Whether the bar is attached to the decor view is
 * the only "showing" state, and most methods check it first. The bar closes through hideKeyboard
 * in every case: an API call, a confirm without hold, the system keyboard closing, a dismiss from
 * the game manager, or the activity pausing. Closing sends the final height and value events, then
 * removes the listeners and the view.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.interfaces.handler.JsonApiHandler
import com.syvonix.lib.applet.interfaces.handler.StringApiHandler
import com.syvonix.lib.applet.interfaces.handler.TypedApiHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.container.WebViewContainer
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.dpToPxFloat
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.listeners.DebouncedOrientationObserver
import org.json.JSONObject

internal class GameKeyboardModule(activity: FinAppHomeActivity) : BaseGameModule(activity) {
    /**
     * Closing an open bar on pause gives the game its closing events before the activity goes to
     * the background.
     */
    override fun onPause() {
        super.onPause()
        if (isKeyboardShowing()) {
            hideKeyboard()
        }
    }

    /**
     * Every handler catches any Throwable and reports it through onFail, so each call gets exactly
     * one callback.
     */
    override fun apiHandlers(): Map<String, ApiHandler> =
        mapOf(
            "showGameKeyboard" to object : TypedApiHandler<ShowKeyboardParams>(ShowKeyboardParams::class.java) {
                override fun handle(event: String, params: ShowKeyboardParams, callback: ICallback) {
                    try {
                        applyShowParams(params)
                        callback.onSuccess(apiOk(event))
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        callback.onFail(apiFail(event, t))
                    }
                }
            },
            "updateGameKeyboard" to object : JsonApiHandler() {
                override fun handle(event: String, params: JSONObject, callback: ICallback) {
                    try {
                        // The text is replaced even when the bar is not shown; while it is shown,
                        // the attached watcher echoes the new value as an onKeyboardInput event.
                        input.setText(params.optString("value"))
                        // Puts the cursor after the new text so typing continues at the end.
                        input.setSelection(input.text.length)
                        callback.onSuccess(apiOk(event))
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        callback.onFail(apiFail(event, t))
                    }
                }
            },
            "hideGameKeyboard" to object : StringApiHandler() {
                override fun handle(event: String, params: String, callback: ICallback) {
                    try {
                        hideKeyboard()
                        callback.onSuccess(apiOk(event))
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        callback.onFail(apiFail(event, t))
                    }
                }
            }
        )

    /**
     * Created once and reused; it is attached on every show and detached on every hide.
     */
    private val keyboardWatchDog by lazy {
        object : DebouncedOrientationObserver() {
            override fun onKeyboardShown(height: Int) {
                // Bottom padding lifts the bar above the system keyboard, e.g. a 700 px keyboard
                // gives 700 px of padding.
                inputLayout.setPadding(0, 0, 0, height)
                gameManager.dispatchEvent(
                    "onKeyboardHeightChange",
                    JSONObject()
                        .put("height", height)
                        .toString()
                )
            }

            override fun onKeyboardHidden(height: Int) {
                hideKeyboard()
            }
        }
    }

    @Keep
    data class ShowKeyboardParams(
        val defaultValue: String?,
        val multiple: Boolean,
        val maxLength: Int,
        val confirmHold: Boolean,
        val confirmType: String
    )

    /**
     * Keys not listed here fall back to the done label when the button text is set.
     */
    private val confirmTypeLabels = mapOf(
        "done" to R.string.fin_applet_game_input_button_done,
        "next" to R.string.fin_applet_game_input_button_next,
        "search" to R.string.fin_applet_game_input_button_search,
        "go" to R.string.fin_applet_game_input_button_go,
        "send" to R.string.fin_applet_game_input_button_send
    )

    private val textWatcher by lazy {
        object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The check suppresses events while the bar is detached, e.g. when the default
                // text is set before the bar is added.
                if (isKeyboardShowing()) {
                    gameManager.dispatchEvent(
                        "onKeyboardInput",
                        JSONObject().put("value", s.toString()).toString()
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
    }

    /**
     * Built once and kept across shows; input and confirmButton are looked up inside it by id.
     */
    private val inputLayout by lazy {
        buildKeyboardLayout()
    }

    private val input by lazy {
        inputLayout.findViewById<EditText>(R.id.fin_game_input)
    }

    private val confirmButton by lazy {
        inputLayout.findViewById<TextView>(R.id.fin_game_input_confirm_button)
    }

    // Registered with the game manager while the input bar is shown; hides it when called with true.
    private val keyboardDismissListener: (Boolean) -> Unit = {
        if (it) {
            hideKeyboard()
        }
    }

    private fun applyShowParams(params: ShowKeyboardParams) {
        val container = gameManager.getContainer()
        if (container is WebViewContainer) {
            // hideKeyboard resets this hold flag to null on every close.
            container.webView.setHoldKeyboard(true)
        }
        keyboardWatchDog.attach(activity.getAppletContainer().getRootView())
        input.apply {
            // Unknown confirmType values fall back to done, e.g. "send" gives IME_ACTION_SEND.
            // IME_FLAG_NO_EXTRACT_UI keeps the IME from opening its own full-screen editor.
            imeOptions = when (params.confirmType) {
                "search" -> EditorInfo.IME_ACTION_SEARCH
                "next" -> EditorInfo.IME_ACTION_NEXT
                "go" -> EditorInfo.IME_ACTION_GO
                "send" -> EditorInfo.IME_ACTION_SEND
                else -> EditorInfo.IME_ACTION_DONE
            } or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(!params.multiple)
            // LengthFilter also trims the default text set below. A maxLength of zero or less
            // blocks all input.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(params.maxLength))
            maxLines = 3
            setText(params.defaultValue)
        }
        confirmButton.apply {
            setText(confirmTypeLabels[params.confirmType] ?: R.string.fin_applet_game_input_button_done)
            // The button appears only for multi-line input, where the keyboard's enter key adds a
            // line instead of confirming.
            visibility = if (params.multiple) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // In single-line mode the IME action confirms and consumes the event. Multi-line returns
        // false, so the default enter behaviour applies.
        input.setOnEditorActionListener { _, _, _ ->
            if (!params.multiple) {
                dispatchConfirm(params.confirmHold)
                true
            } else {
                false
            }
        }
        // Removing before adding keeps the watcher registered at most once when show is called
        // again while the bar is open.
        input.removeTextChangedListener(textWatcher)
        input.addTextChangedListener(textWatcher)
        confirmButton.setOnClickListener {
            dispatchConfirm(params.confirmHold)
        }
        // A repeat show only reconfigures the open bar, because adding a view that already has a
        // parent throws.
        if (isKeyboardShowing()) {
            return
        }
        gameManager.addDismissListener(keyboardDismissListener)
        (activity.window.decorView as ViewGroup).addView(inputLayout)
        KeyboardUtils.showKeyboard(input)
    }

    /**
     * With confirmHold the bar stays open, so the game can receive several confirms. Without it,
     * the bar closes and sends the complete events as well.
     */
    private fun dispatchConfirm(holding: Boolean) {
        gameManager.dispatchEvent(
            "onKeyboardConfirm",
            JSONObject().put("value", input.text.toString()).toString()
        )
        if (holding.not()) {
            hideKeyboard()
        }
    }

    /**
     * The hold reset and observer detach run before the showing check, so they also happen when
     * the bar is already gone.
     */
    private fun hideKeyboard() {
        (gameManager.getContainer() as? WebViewContainer)?.webView?.setHoldKeyboard(null)
        keyboardWatchDog.detach()
        if (isKeyboardShowing().not()) {
            return
        }
        // Reports a zero height so the game can undo any layout change it made for the keyboard.
        gameManager.dispatchEvent(
            "onKeyboardHeightChange",
            JSONObject().put("height", 0).toString()
        )
        // Sent before the text is cleared below, so it carries the final typed value.
        gameManager.dispatchEvent(
            "onKeyboardComplete",
            JSONObject().put("value", input.text.toString()).toString()
        )
        gameManager.removeDismissListener(keyboardDismissListener)
        // The watcher is removed before the text is cleared, so clearing sends no onKeyboardInput
        // event.
        input.removeTextChangedListener(textWatcher)
        input.clearFocus()
        input.setText(null)
        (activity.window.decorView as ViewGroup).removeView(inputLayout)
        KeyboardUtils.hideKeyboard(activity, input)
    }

    // The input bar counts as shown while it is attached to the window's decor view.
    private fun isKeyboardShowing(): Boolean {
        return (activity.window.decorView as ViewGroup).indexOfChild(inputLayout) >= 0
    }

    /**
     * Builds the bar in code as a FrameLayout holding a bottom-pinned horizontal row. The EditText
     * takes the remaining width and the initially hidden confirm button sits to its right.
     */
    private fun buildKeyboardLayout(): FrameLayout {
        return FrameLayout(activity).apply {
            LinearLayout(this@GameKeyboardModule.activity).apply {
                id = R.id.fin_game_input_layout
                setBackgroundColor(context.resources.getColor(R.color.color_eaeaea))
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                isBaselineAligned = false
                setVerticalGravity(Gravity.BOTTOM)
                setPadding(
                    16.dpToPx(context), 8.dpToPx(context),
                    8.dpToPx(context), 8.dpToPx(context)
                )
                EditText(this@GameKeyboardModule.activity).apply {
                    id = R.id.fin_game_input
                    background = GradientDrawable().apply {
                        // Both gradient colours are equal, which gives a solid white fill with
                        // rounded corners.
                        setColors(IntArray(2) { Color.WHITE })
                        cornerRadius = 8.dpToPxFloat(context)
                    }
                    setPadding(8.dpToPx(context), 8.dpToPx(context), 8.dpToPx(context), 8.dpToPx(context))
                }.also {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 lets the field fill
                    // the space the button leaves.
                    addView(it, LinearLayout.LayoutParams(-1, -2).apply {
                        weight = 1f
                    })
                }
                TextView(this@GameKeyboardModule.activity).apply {
                    id = R.id.fin_game_input_confirm_button
                    background = GradientDrawable().apply {
                        setColors(IntArray(2) { context.resources.getColor(R.color.color_4285f4) })
                        cornerRadius = 4.dpToPxFloat(context)
                    }
                    setPadding(16.dpToPx(context), 8.dpToPx(context), 16.dpToPx(context), 8.dpToPx(context))
                    setTextColor(Color.WHITE)
                    // Starts hidden; applyShowParams makes it visible for multi-line input.
                    visibility = View.GONE
                }.also {
                    addView(it, LinearLayout.LayoutParams(-2, -2).apply {
                        leftMargin = 8.dpToPx(this@GameKeyboardModule.activity)
                        bottomMargin = 4.dpToPx(this@GameKeyboardModule.activity)
                    })
                }
            }.also {
                // The row spans the full width at the bottom of the frame, and the frame fills the
                // decor view it is added to.
                addView(it, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            }
        }
    }
}
