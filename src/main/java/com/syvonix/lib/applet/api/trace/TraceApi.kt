/*
 * Lets an applet turn event tracing on or off and appends nothing while it is off. toggleTrace
 * flips the shared traceEnabled flag, asking the user first when a trace handler is installed.
 * writeTraceEvents then writes events on a background task to a trace file, creating one named by
 * the current time on first use. Turning tracing off clears the file, so the next session starts a
 * new one.
 */
package com.syvonix.lib.applet.api.trace

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.sdk.api.AppletTraceHandler
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

class TraceApi(private val host: Host) : BaseApi(host.activity) {


    companion object {}

    override fun apis() = arrayOf("setTraceEnable")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setTraceEnable" -> toggleTrace(param, callback)
        }
    }

    /**
     * Both fields are read on the background write task and changed by toggleTrace.
     */
    private var traceEnabled: Boolean = false
    private var traceFile: File? = null

    private fun toggleTrace(param: JSONObject, callback: ICallback) {

        // optBoolean yields false when "enable" is missing, so such a request is treated as a
        // disable.
        val enable = param.optBoolean("enable")

        if (enable) {
            if (traceEnabled) {
                callback.fail("Already enabled, failed to enable again.")
                return
            }
            // With no handler installed, tracing is enabled straight away without asking the user.
            val handler = FinAppProcessClient.appletTraceHandler
            if (handler == null) {
                traceEnabled = true
                callback.onSuccess(null)
            } else {
                // The result arrives through the handler's callback; only an explicit allow sets
                // the flag.
                handler.requestUserAuthorization(host.activity, host.appId, object : AppletTraceHandler.Callback {
                    override fun allowAuthorization(allow: Boolean) {
                        if (allow) {
                            traceEnabled = true
                            callback.onSuccess(null)
                        } else {
                            traceEnabled = false
                            callback.fail("The user declined to enable the backtracking feature.")
                        }
                    }

                })
            }
        } else {
            if (!traceEnabled) {
                callback.fail("Not yet enabled, failed to close.")
                return
            }
            traceEnabled = false
            // Dropping the file means the next enable writes to a freshly named file.
            traceFile = null
            callback.onSuccess(null)
        }
    }

    fun writeTraceEvents(events: String) {
        // Events are silently dropped while tracing is off.
        if (traceEnabled.not()) {
            return
        }

        runAsync {
            // Locking on the appId string keeps writes for this applet from overlapping inside
            // this block.
            synchronized(host.appId) {
                var file = traceFile
                if (file == null) {
                    file = File(StorageUtil.getTraceFilePath(context,
                        host.finStoreConfig.storeName,
                        host.appId,
                        host.finAppConfig.userId, System.currentTimeMillis().toString()))
                    traceFile = file
                }
                try {
                    // writeText replaces the whole file content, so the file holds only the latest
                    // events passed in.
                    file.writeText(events, Charsets.UTF_8)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    // On FileNotFoundException, a new path with a fresh timestamp is made and the
                    // write is retried once; a second failure is only printed.
                    file = File(StorageUtil.getTraceFilePath(context,
                        host.finStoreConfig.storeName,
                        host.appId,
                        host.finAppConfig.userId, System.currentTimeMillis().toString()))
                    traceFile = file
                    try {
                        file.writeText(events, Charsets.UTF_8)
                    } catch (ex : Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

}
