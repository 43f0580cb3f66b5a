/*
 * Receives the outcome of each OkHttp upload. Failures are posted to the main thread as
 * FailureRunnable, and responses are read in full and passed to dispatchResponse. Both paths then
 * remove the entry from requests, which ends progress events and makes later cancels do nothing.
 */
package com.syvonix.lib.applet.api.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import java.io.IOException

internal class UploadCallback(
        private val uploadApi: UploadApi,
        internal val callback: ICallback,
        internal val api: String,
        internal val requestKey: String,
        internal val taskId: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        uploadApi.mainHandler.post(FailureRunnable(this, e, call))
        uploadApi.requests.remove(requestKey)
    }

    override fun onResponse(call: Call, response: Response) {
        val statusCode = response.code()
        // string() reads the whole body into memory and closes it, here on the OkHttp worker
        // thread.
        val data = response.body()?.string()
        val header = HeaderConverter.toHeaderMap(response.headers())
        uploadApi.dispatchResponse(statusCode, data, header, taskId, callback)
        uploadApi.requests.remove(requestKey)
    }
}
