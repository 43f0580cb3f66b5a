/*
 * Coalesces requests that share a key so that only the first one runs, then passes its outcome to
 * every request that joined while it was pending. requestWithoutDuplicate records each request in
 * a per-key list in a shared map. The success or failure handler must later be called with the
 * request that actually ran. All map access holds a lock on this object, while callbacks run
 * outside the lock.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.modules.log.FLog

object FinRequestManager {

    /**
     * Maps each key to the requests queued under it. An entry exists only from the first request
     * for that key until its success, or until a failure leaves no one waiting. The map is built
     * on first use.
     */
    private val finRequestCache by lazy(CacheFactory)

    /**
     * Runs [request] only when no request with the same key is pending; otherwise
     * [finRequest] waits for the pending one's result.
     */
    fun requestWithoutDuplicate(finRequest: FinRequest<*>, request: () -> Unit) {
        val key = finRequest.key
        var hasRequest = false
        // Example: a first call for key k creates an empty list, adds itself and runs request. A
        // second call before completion sees one entry, is appended, and only waits.
        synchronized(this) {
            val finRequests = finRequestCache.getOrPut(key) { arrayListOf() }
            hasRequest = finRequests.isNotEmpty()
            finRequests += finRequest
            FLog.d("FinRequestManager", "requestWithoutDuplicate ${finRequest.key}, $hasRequest, $finRequests")
        }
        if (!hasRequest) {
            request()
        }
    }

    fun <T> onRequestWithoutDuplicateSuccess(
        finRequest: FinRequest<T>,
        result: T,
        delay: Long = 0
    ) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequest:$finRequest")
        val key = finRequest.key
        var finRequests: MutableList<FinRequest<T>>? = null
        synchronized(this) {
            // The whole list is detached from the map before any callbacks run, so a request
            // arriving after this point starts a fresh run instead of joining this one.
            finRequests = finRequestCache[key] as? MutableList<FinRequest<T>>
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequests:$finRequests")
            finRequests?.apply {
                if (isNotEmpty()) {
                    remove(finRequest)
                }
            }
            finRequestCache.remove(key)
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequestCache:$finRequestCache")
        }

        // The finished request is notified first. It was removed from the list above, so the loop
        // does not notify it a second time.
        finRequest.callback?.onSuccess(result)
        finRequests?.apply {
            forEach {
                it.callback?.onSuccess(result)
                // The delay makes the calling thread sleep after each waiter's callback.
                if (delay > 0) {
                    try {
                        Thread.sleep(delay)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            clear()
        }
    }

    fun <T> onRequestWithoutDuplicateFailure(
        errorCode: Int,
        error: String,
        finRequest: FinRequest<T>,
        request: ((FinRequest<T>) -> Unit)? = null
    ) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequest:$finRequest")
        val key = finRequest.key
        var nextFinRequest: FinRequest<T>? = null
        synchronized(this) {
            val finRequests = finRequestCache[key]
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequests:$finRequests")
            finRequests?.apply {
                if (isNotEmpty()) {
                    remove(finRequest)
                }
            }
            // If others are still waiting, the key stays cached and the first remaining waiter
            // becomes the one to retry or to fail next.
            if (finRequests.isNullOrEmpty()) {
                finRequestCache.remove(key)
            } else {
                nextFinRequest = finRequests[0] as? FinRequest<T>
                FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure nextFinRequest:$nextFinRequest")
            }
        }

        finRequest.callback?.onError(errorCode, error)
        // Without a retry action the failure is passed on to the next waiting request
        nextFinRequest?.apply {
            if (request == null) {
                // Recursing removes that waiter and moves on, so the error reaches each waiter in
                // turn until the list is empty and the key is dropped.
                onRequestWithoutDuplicateFailure(errorCode, error, this)
            } else {
                // A retry leaves this request in the list, so its own later success or failure
                // settles the remaining waiters.
                request.invoke(this)
            }
        }
    }

    private object CacheFactory : () -> HashMap<String, MutableList<FinRequest<*>>> {
        override fun invoke(): HashMap<String, MutableList<FinRequest<*>>> {
            return hashMapOf()
        }
    }
}
