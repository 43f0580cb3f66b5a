/*
 * Carries out navigation requests from a running applet: opening another app by id, by an info
 * string or by QR code, returning to the app that opened this one, and closing the current applet.
 * Each request is validated locally, then handed to a server interface obtained through
 * host.invokeAidlServerApi, whose lambda receives that interface as this. Results reach the
 * caller's ICallback either directly or, for navigateToMiniProgram's IPC replies, posted to the
 * main thread through MainThreadHandler. A RemoteException becomes a "fail to navigate" failure,
 * except in closeMiniProgram where it is only printed.
 */
package com.syvonix.lib.applet.api.handlers

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallbacks
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ExtensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject

class NavigateModuleHandler(private val host: Host) {
    companion object {
        private const val TAG = "AppletNavigateModuleHandler"
    }

    /**
     * Gson is built on first use; gson delegates to this lazy holder.
     */
    private val gsonLazy = lazy { Gson() }
    private val gson by gsonLazy

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))

        if (ExtensionUtils.isNull(param)) {
            return callback.fail("param is null")
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            return callback.fail("invalid appId")
        }
        val myId = host.appId
        if (appId == myId) {
            return callback.fail("can not navigate to  myself")
        }

        // The literal string "null", as optString can give for a JSON null value, is treated as no
        // path.
        var path = param.optString("path")
        if (path == "null") {
            path = ""
        }
        // Splits at the first "?": "pages/a?id=1" gives path "pages/a" and query "id=1", while
        // "pages/a" gives that path and no query entry, so urlInfo["query"] is null below.
        val urlInfo = HashMap<String, String>()
        urlInfo["path"] = path.substringBefore("?", path)
        val url = path.substringAfter("?", "")
        if (url.isNotEmpty()) {
            urlInfo["query"] = url
        }
        // The target app receives the caller's appId plus, when present, the caller's extraData
        // converted from org.json text into a Gson tree.
        val extraData = JsonObject()
        extraData.add("appId", JsonPrimitive(myId))

        val data = param.opt("extraData")
        if (data != null) {
            extraData.add("extraData", gson.fromJson(data.toString(), JsonElement::class.java))
        }
        val params = FinAppInfo.StartParams(urlInfo["path"], urlInfo["query"], null, extraData)
        // Inside this lambda, this is the server interface, named apiServer here.
        host.invokeAidlServerApi("navigateToApp") { val apiServer = this
            try {
                val finAppInfo = host.finAppInfo
                val originalApiServer = finAppInfo.finStoreConfig.apiServer
                // An empty apiServer in the store config selects plain navigateToApp; otherwise
                // navigateToAppWithApiServer also passes that server and the caller's appId.
                if (TextUtils.isEmpty(originalApiServer)) {
                    apiServer.navigateToApp(
                        finAppInfo.requestType, appId, gson.toJson(params),
                        finAppInfo.extraData, host.isSingleProcess, host.isPreload,
                        object : IpcCallbacks.Callback {
                            // IPC results are posted to the UI thread; a result that is null,
                            // empty or not a JSON object is delivered as a null JSONObject.
                            override fun onSuccess(result: String?) {
                                MainThreadHandler.runOnUiThread {
                                    var ret: JSONObject? = null
                                    try {
                                        ret = JSONObject(result ?: "")
                                    } catch (ignored: Exception) {
                                    }
                                    callback.onSuccess(ret)
                                }
                            }

                            // Cancellation leaves the callback uncalled.
                            override fun onCancel() {
                            }

                            // A null message is reported as an empty string; errCode is not
                            // forwarded.
                            override fun onFailure(errCode: Int, msg: String?) {
                                MainThreadHandler.runOnUiThread {
                                    callback.fail(msg ?: "")
                                }
                            }
                        })
                } else {
                    apiServer.navigateToAppWithApiServer(
                        finAppInfo.requestType, originalApiServer, appId, gson.toJson(params),
                        myId, finAppInfo.extraData, host.isSingleProcess, host.isPreload,
                        object : IpcCallbacks.Callback {
                            override fun onSuccess(result: String?) {
                                MainThreadHandler.runOnUiThread {
                                    var ret: JSONObject? = null
                                    try {
                                        ret = JSONObject(result ?: "")
                                    } catch (ignored: Exception) {
                                    }
                                    callback.onSuccess(ret)
                                }
                            }

                            override fun onCancel() {
                            }

                            override fun onFailure(errCode: Int, msg: String?) {
                                MainThreadHandler.runOnUiThread {
                                    callback.fail(msg ?: "")
                                }
                            }
                        })
                }
            } catch (ex: RemoteException) {
                ex.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * Requires a non-empty "info" string besides the appId checks, and reports success as soon as
     * navigateToAppWithInfo returns without a RemoteException.
     */
    fun navigateToApp(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))

        if (ExtensionUtils.isNull(param)) {
            return callback.fail("param is null")
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            return callback.fail("invalid appId")
        }
        if (appId == host.appId) {
            return callback.fail("can not navigate to  myself")
        }
        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            return callback.fail("info is null")
        }
        host.invokeAidlServerApi("navigateToApp") { val apiServer = this
            try {
                apiServer.navigateToAppWithInfo(
                    appId, info, host.isSingleProcess, host.isPreload
                )
                callback.onSuccess(null)
            } catch (ex: RemoteException) {
                ex.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * Only an applet opened from another one, with fromAppId set, can go back.
     */
    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param))
        val fromAppId = host.finAppInfo.fromAppId
        if (fromAppId.isNullOrBlank()) {
            FLog.d(TAG, "navigateBackMiniProgram fromAppId is $fromAppId")
            callback.fail("not MiniProgram can navigate back")
            return
        }

        // extraData is sent as its JSON text, or "{}" when absent.
        val extraData = param.opt("extraData")
        host.invokeAidlServerApi("navigateBackApp") {
            try {
                navigateBackApp(host.appId, extraData?.toString() ?: "{}", fromAppId)
                // Clearing fromAppId makes a second back call fail the check above; success is
                // reported before the applet closes.
                host.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                host.closeApplet()
            } catch (ex: RemoteException) {
                ex.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * callback may be null, in which case the outcome is only visible through the log and stack
     * trace.
     */
    fun navigateToAppByQrCode(qrCode: String, callback: ICallback?) {
        FLog.i(TAG, "invoke navigateToAppletFromQrCode, qrCode: $qrCode")
        host.invokeAidlServerApi("navigateToAppByQrCode") { val apiServer = this
            try {
                apiServer.navigateToAppByQrCode(qrCode, host.isSingleProcess, host.isPreload)
                callback?.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback?.fail("fail to navigate")
            }
        }
    }

    fun closeMiniProgram(callback: ICallback) {
        FLog.e(TAG, "invoke mini-close")
        // Component hosts cannot close this way and fail with "not supported".
        if (host.isComponent) {
            callback.fail("not supported")
            return
        }
        host.closeApplet()
        // Finish the running applet after a short delay
        MainThreadHandler.get().postDelayed({
            host.invokeAidlServerApi("finishRunningApplet") { val apiServer = this
                try {
                    apiServer.finishRunningApplet(host.appId)
                } catch (ex: RemoteException) {
                    ex.printStackTrace()
                }
            }
        }, 500)
        // Success is reported immediately, before the delayed finishRunningApplet call has run.
        callback.onSuccess(null)
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // Only a non-OK result reaches the callback, as a cancel reported through cancelAsFail;
        // RESULT_OK leaves it uncalled here, whatever requestCode and data hold.
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
        }
    }
}
