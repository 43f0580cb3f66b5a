/*
 * Exposes createWorker, postWorkerMessage and terminateWorker to the applet and maps each call
 * onto the activity's WorkerManager. createWorker reports success only once the worker page has
 * finished loading, while the other two calls answer as soon as the manager has been updated. The
 * manager is fetched lazily, and onDestroy clears it only if some call has fetched it.
 */
package com.syvonix.lib.applet.api.worker

import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ExtensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class WorkerModule(host: Host) : ApiModule(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf(
            "createWorker",
            "postWorkerMessage",
            "terminateWorker"
        )
    }

    /**
     * Set inside the lazy initializer so onDestroy can tell whether the manager was ever fetched
     * without creating it just to clear it.
     */
    private var managerRequested = false

    private val workerManager: WorkerManager by lazy {
        managerRequested = true
        WorkerManager.get(host)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (managerRequested) {
            workerManager.clear()
        }
    }

    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiModule.ApiCallback2) {
        FLog.d(TAG, "onInvokeAsync event=$event param=$param")
        // Events not in the branches below leave the callback uncalled.
        when (event) {
            "createWorker" -> {
                if (ExtensionUtils.isNullOrEmpty(param)) {
                    callback.onFail(apiFail("param invalid"))
                    return
                }
                // Both keys must be present; opt returns null only for a missing key, so a present
                // but non-numeric workerId passes this check and optLong then yields 0.
                if (param!!.opt(EXTRA_WORKER_ID) == null || param.opt(EXTRA_SOURCE) == null) {
                    callback.onFail(apiFail("param invalid"))
                    return
                }
                val workerId = param.optLong(EXTRA_WORKER_ID)
                val source = param.optString(EXTRA_SOURCE)
                workerManager.getOrCreate(workerId, source, object : Worker.PageReadyCallback {
                    override fun onPageReady() {
                        // Invoked from the worker's onPageFinished, so this API call stays pending
                        // until the worker page has loaded.
                        callback.onSuccess(apiOk(event))
                    }
                })
            }
            "postWorkerMessage" -> {
                if (ExtensionUtils.isNullOrEmpty(param)) {
                    callback.onFail()
                    return
                }
                if (param!!.opt(EXTRA_WORKER_ID) == null) {
                    callback.onFail(apiFail("param invalid"))
                    return
                }
                val workerId = param.optLong(EXTRA_WORKER_ID)
                val worker = workerManager.get(workerId)
                if (worker == null) {
                    callback.onFail(apiFail(event, "worker not exist"))
                    return
                }
                // The whole param, workerId included, is handed over; Worker.postMessage strips
                // the id before it reaches the page, and success is returned even when the message
                // is only queued.
                worker.postMessage(param)
                callback.onSuccess(apiOk(event))
            }
            "terminateWorker" -> {
                if (ExtensionUtils.isNullOrEmpty(param)) {
                    callback.onFail()
                    return
                }
                if (param!!.opt(EXTRA_WORKER_ID) == null) {
                    callback.onFail(apiFail("param invalid"))
                    return
                }
                val workerId = param.optLong(EXTRA_WORKER_ID)
                // Reports success also when no worker exists for this id.
                workerManager.remove(workerId)
                callback.onSuccess(apiOk(event))
            }
        }
    }

    companion object WorkerModuleCompanion {
        private const val TAG = "WorkerModule"
        private const val EXTRA_WORKER_ID = "workerId"
        private const val EXTRA_SOURCE = "source"
    }
}
