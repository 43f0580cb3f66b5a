/*
 * invoke wraps the bridge's callback in an ApiCallback2, unless it already is one, and passes the
 * call to the subclass's onInvokeAsync. The wrapper forwards every success, failure and cancel to
 * the callback it wraps and sets its completed flag, so holders of the wrapper can ask isCompleted
 * whether the call was answered. Activity starts pass through without marking it.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * An API whose calls arrive with an ApiCallback2 around the bridge's callback.
 */
abstract class ApiModule(context: Context) : BaseApi(context) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Reusing an existing ApiCallback2 keeps a single completed flag per call instead of
        // stacking wrappers.
        onInvokeAsync(event, param, callback as? ApiCallback2 ?: ApiCallback2(callback))
    }

    abstract fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback2)

    /**
     * Hands each answer on to the callback it wraps and remembers that one was given.
     */
    open class ApiCallback2(val delegate: ICallback) : ICallback {
        // Volatile makes a write from one thread visible to isCompleted on another.
        @Volatile
        private var completed = false

        fun isCompleted(): Boolean = completed

        // The delegate's event is exposed, so helpers such as fail report the original event name.
        override val event get() = delegate.event

        override fun onSuccess(result: JSONObject?) {
            completed = true
            delegate.onSuccess(result)
        }

        override fun onFail(result: JSONObject?) {
            completed = true
            delegate.onFail(result)
        }

        override fun onFail() {
            completed = true
            delegate.onFail()
        }

        override fun onCancel(result: JSONObject?) {
            completed = true
            delegate.onCancel(result)
        }

        override fun onCancel() {
            completed = true
            delegate.onCancel()
        }

        override fun startActivity(intent: Intent?) {
            delegate.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            delegate.startActivityForResult(intent, requestCode)
        }
    }
}
