/*
 * Work runs on the main thread or on BackgroundExecutor. runOnUiThread calls directly when already
 * on the main looper and posts otherwise, while runWeakly holds the receiver only through a
 * WeakReference inside AsyncContext.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.os.Looper
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.lang.ref.WeakReference
import java.util.concurrent.Future

internal fun Context.runOnUiThread(f: (Context) -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(this)
    } else {
        MainThreadHandler.get().post(Runnable { f(this) })
    }
}

private val defaultOnError: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

internal fun <T> T.runWeakly(
        onError: ((Throwable) -> Unit)? = defaultOnError,
        task: AsyncContext<T>.() -> Unit
) : Future<Unit> {
    val ref = AsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            task(ref)
        } catch (e: Throwable) {
            // Errors go to onError, which by default prints the stack trace; passing null drops
            // them.
            onError?.invoke(e)
        }
    }
}
