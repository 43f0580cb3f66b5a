/*
 * Keeps one WorkerManager per host activity and, inside it, one Worker per session id, so repeated
 * create requests for the same id reuse the running worker.
 */
package com.syvonix.lib.applet.api.worker

import android.util.LongSparseArray
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.ActivityScope

class WorkerManager private constructor(private val host: Host) {

    private val workers = LongSparseArray<Worker>()

    fun getOrCreate(sessionId: Long, source: String, callback: Worker.PageReadyCallback): Worker {
        // An existing worker is returned as is; the new source and callback passed here are not
        // used.
        var worker = workers[sessionId]
        if (worker == null) {
            worker = Worker(host, sessionId, source, callback)
            workers.put(sessionId, worker)
        }
        return worker
    }

    /**
     * Drops the map entry and destroys the removed Worker's page.
     */
    fun remove(sessionId: Long) {
        workers[sessionId]?.destroy()
        workers.remove(sessionId)
    }

    fun get(sessionId: Long): Worker? {
        return workers.get(sessionId)
    }

    fun clear() {
        workers.clear()
    }

    companion object WorkerManagerProvider {

        private val activityScope by lazy { ActivityScope<WorkerManager>() }

        fun get(host: Host): WorkerManager {
            // The manager is looked up by the host activity and built on the first request for
            // that activity.
            return activityScope.getOrPut(host.activity) { WorkerManager(host) }
        }
    }

}
