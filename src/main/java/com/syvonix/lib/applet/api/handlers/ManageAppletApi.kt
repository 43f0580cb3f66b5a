/*
 * Serves two bridge events that ask the store's API server for the manage app-list of the current
 * app and for the version list of a given applet. Each fetch method picks a user id, optionally
 * encrypts it, builds and signs a request object, posts it as JSON through the host's OkHttp
 * client, and registers the Call in a shared list. OkHttp callbacks run off the main thread. They
 * build a JSONObject holding either "data" or "errMsg", then post it to the main looper, where
 * onFail or onSuccess is chosen. onDestroy cancels every Call still in the list.
 */
package com.syvonix.lib.applet.api.handlers

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import com.syvonix.lib.applet.utils.SdkCoreHolder
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class ManageAppletApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        const val EVENT_MANAGE_APPLET_GET_LIST = "manageAppletGetList"
        const val EVENT_MANAGE_APPLET_GET_VERSIONS = "manageAppletGetVersions"
    }

    /**
     * Kept as a Lazy so onDestroy can test isInitialized and skip cleanup when no request was ever
     * made. The copy-on-write list lets OkHttp threads remove calls while onDestroy iterates over
     * it.
     */
    private val requestsLazy = lazy { CopyOnWriteArrayList<Call>() }

    private val requests by requestsLazy

    /**
     * Bound to the main looper, so every ICallback result from this api is delivered on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun apis(): Array<String> {
        return arrayOf(
            EVENT_MANAGE_APPLET_GET_LIST,
            EVENT_MANAGE_APPLET_GET_VERSIONS
        )
    }

    /**
     * An event that matches neither constant falls through the when without calling the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_MANAGE_APPLET_GET_LIST -> fetchAppletList(param, callback)
            EVENT_MANAGE_APPLET_GET_VERSIONS -> fetchAppletVersions(param, callback)
        }
    }

    /**
     * param is only logged here, and the appId comes from the host's own app info rather than from
     * the caller.
     */
    private fun fetchAppletList(param: JSONObject, callback: ICallback) {
        FLog.d("a", String.format("invoke event:%s, param:%s", EVENT_MANAGE_APPLET_GET_LIST, param))

        val finAppInfo = host.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = host.finAppConfig

        val appId = finAppInfo.appId
        // A missing appId fails at once with no error payload, and no request is sent.
        if (appId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        // memberUserId wins whenever it is non-empty. For example, memberUserId "" and userId "u1"
        // resolves to "u1".
        val userId = if (finAppConfig.memberUserId.isNotEmpty()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        // Encoding is done only when the store config asks for it; otherwise this stays null.
        val encryptedUserId = if(finStoreConfig.encryptUserId) {
            SdkCoreHolder.instance.encodeContentBySM(userId)
        } else null

        // The list always holds apiServer first, then exactly one user entry: encryptedUserId when
        // the encoded value passes isNotEmpty, otherwise the plain userId.
        val extensionList: List<AppletInfoReqExt> = ArrayList<AppletInfoReqExt>().apply {
            add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
            if (encryptedUserId.isNotEmpty()) {
                add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
            } else {
                add(AppletInfoReqExt("userId", userId))
            }
        }
        // generateSign runs before gSon.toJson, so whatever it sets on the request object is part
        // of the posted body.
        val getUserManageAppletListReq = GetUserManageAppletListReq(appId, extensionList).apply {
            this.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        }

        val url = "${finStoreConfig.apiServer}/api/v1/mop/runtime/manage/app-list"
        val requestBuilder = Request.Builder().url(url)
        val httpRequest = requestBuilder.addCommonHeaders(
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        ).post(
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                gSon.toJson(getUserManageAppletListReq)
            ))
            .build()

        val okHttpUtil = host.finContext.okHttpUtil.client
        val call = okHttpUtil.newCall(httpRequest)
        // The call is registered before enqueue so that onDestroy can cancel it at any point until
        // a callback removes it.
        requests.add(call)
        call.enqueue(object : Callback {
            // Calls cancelled by onDestroy also end here, so the callback still gets the
            // network-error message.
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    val json = JSONObject().apply {
                        put("errMsg", context.getString(R.string.fin_applet_error_code_net_work_error))
                    }
                    callback.onFail(json)
                }
                // The call is removed on the OkHttp thread right after posting, not inside the
                // posted block.
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = JSONObject()
                try {
                    // A non-2xx status takes the ApiError path. A 2xx status whose body is
                    // missing, empty or not a JSON object makes the JSONObject constructor throw,
                    // and that lands in the catch below.
                    if (response.isSuccessful()) {
                        val bodyStr = response.body()?.string() ?: ""
                        json.put("data", JSONObject(bodyStr))
                    } else {
                        val apiError = ApiError.convert(response)
                        val errMsg = apiError.getErrorMsg(context)
                        json.put("errMsg", errMsg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception in the try, including one from ApiError, ends as the
                    // invalid-data message. put replaces any errMsg already set.
                    json.put("errMsg", context.getString(R.string.fin_applet_error_code_response_data_invalid))
                }

                handler.post {
                    // The presence of errMsg is the only success test, because the success path
                    // adds nothing but "data".
                    if (json.has("errMsg")) {
                        callback.onFail(json)
                    } else {
                        callback.onSuccess(json)
                    }
                }
                requests.remove(call)
            }
        })
    }

    /**
     * Follows the same path as fetchAppletList, but it posts to the ver-list endpoint, and the
     * appId is read from the caller's "appId" param instead of the host.
     */
    private fun fetchAppletVersions(param: JSONObject, callback: ICallback) {
        FLog.d("a", String.format("invoke event:%s, param:%s", EVENT_MANAGE_APPLET_GET_VERSIONS, param))

        val finStoreConfig = host.finAppInfo.finStoreConfig
        val finAppConfig = host.finAppConfig
        val appId = param.optString("appId")

        val userId = if (finAppConfig.memberUserId.isNotEmpty()) {
            finAppConfig.memberUserId
        } else {
            finAppConfig.userId
        }
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        // The same encryption and extension rules as in fetchAppletList decide which user entry is
        // sent.
        val encryptedUserId = if(finStoreConfig.encryptUserId) {
            SdkCoreHolder.instance.encodeContentBySM(userId)
        } else null

        val extensionList: List<AppletInfoReqExt> = ArrayList<AppletInfoReqExt>().apply {
            add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
            if (encryptedUserId.isNotEmpty()) {
                add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
            } else {
                add(AppletInfoReqExt("userId", userId))
            }
        }
        val appletVersionListReq = GetAppletVersionListReq(appId, extensionList).apply {
            this.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        }

        val url = "${finStoreConfig.apiServer}/api/v1/mop/runtime/manage/ver-list"
        val requestBuilder = Request.Builder().url(url)
        val httpRequest = requestBuilder.addCommonHeaders(
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        ).post(
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                gSon.toJson(appletVersionListReq)
            ))
            .build()

        val okHttpUtil = host.finContext.okHttpUtil.client
        val call = okHttpUtil.newCall(httpRequest)
        // Shares the request list with fetchAppletList, so one onDestroy cancels both kinds of
        // call.
        requests.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    val json = JSONObject().apply {
                        put("errMsg", context.getString(R.string.fin_applet_error_code_net_work_error))
                    }
                    callback.onFail(json)
                }
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = JSONObject()
                try {
                    if (response.isSuccessful()) {
                        val bodyStr = response.body()?.string() ?: ""
                        json.put("data", JSONObject(bodyStr))
                    } else {
                        val apiError = ApiError.convert(response)
                        val errMsg = apiError.getErrorMsg(context)
                        json.put("errMsg", errMsg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    json.put("errMsg", context.getString(R.string.fin_applet_error_code_response_data_invalid))
                }

                // Results are delivered on the main thread with the same errMsg-or-data rule as in
                // fetchAppletList.
                handler.post {
                    if (json.has("errMsg")) {
                        callback.onFail(json)
                    } else {
                        callback.onSuccess(json)
                    }
                }
                requests.remove(call)
            }
        })
    }

    /**
     * Checking the Lazy first avoids creating the list just to clear it. Each pending call is
     * cancelled before the list is emptied.
     */
    override fun onDestroy() {
        if (requestsLazy.isInitialized()) {
            for (call in requests) {
                call.cancel()
            }
            requests.clear()
        }
    }

}
