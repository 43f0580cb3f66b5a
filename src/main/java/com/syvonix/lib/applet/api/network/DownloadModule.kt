/*
 * Exposes "downloadFile" by forwarding to a lazily created DownloadHandler, and lets callers abort
 * one task by id or all tasks when the module is destroyed.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

internal class DownloadModule(host: Host) : BaseApi(host.activity) {

    private val downloadModuleHandler by lazy { DownloadHandler(host) }

    override fun apis() = arrayOf(API_DOWNLOAD_FILE)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_DOWNLOAD_FILE -> {
                startDownload(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    private fun startDownload(event: String, param: JSONObject, callback: ICallback) {
        downloadModuleHandler.downloadFile(event, param, callback)
    }

    /**
     * Reading the lazy property here creates the handler even if no download ever started.
     */
    override fun onDestroy() {
        downloadModuleHandler.abortAll()
    }

    /**
     * Public so that code outside the event dispatch can stop a single task by id.
     */
    fun cancelDownload(taskId: String) {
        downloadModuleHandler.abortTask(taskId)
    }

    companion object {
        private const val API_DOWNLOAD_FILE = "downloadFile"
    }
}
