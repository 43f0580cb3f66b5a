/*
 * Serves two applet calls: one returns the user's latest encryption key and the other encrypts a
 * plain-text string. invoke routes by api name. A key request first checks an in-memory cached
 * key, and only on a miss or expiry fetches one, either over IPC or through the store REST API
 * depending on the applet's request type. Both fetch paths share one success lambda, which caches
 * the key before answering, and one failure lambda.
 */
package com.syvonix.lib.applet.api.crypto

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallbacks
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CryptoApi(private val host: Host) : BaseApi(host.activity) {


    /**
     * Skips fields named appJson, packages or info at any depth of the serialized app info, so
     * they are left out of the IPC request; no whole class is skipped.
     */
    private class SkipFieldStrategy : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes): Boolean {
            return f.name == "appJson" || f.name == "packages" || f.name == "info"
        }

        override fun shouldSkipClass(clazz: Class<*>): Boolean {
            return false
        }
    }

    /**
     * Adapts a Retrofit callback to three lambdas: onFailure is used when a successful response
     * has no data, and onError covers transport failures and unsuccessful responses.
     */
    private class UserKeyCallback(
        private val onFailure: (Int, String?) -> Unit,
        private val onSuccess: (UserCryptoKey) -> Unit,
        private val onError: (Int, String?) -> Unit
    ) : Callback<ApiResponse<UserCryptoKeyResp>> {

        override fun onFailure(call: Call<ApiResponse<UserCryptoKeyResp>>, t: Throwable) {
            // A transport failure has no server code, so -1 with a null message is reported and
            // the throwable only reaches the log.
            FLog.d("RestUtil", "request onFailure:$t")
            onError(-1, null)
        }

        override fun onResponse(call: Call<ApiResponse<UserCryptoKeyResp>>, response: Response<ApiResponse<UserCryptoKeyResp>>) {
            if (response.isSuccessful()) {
                val data = (response.body() as ApiResponse<UserCryptoKeyResp>).data
                if (data != null) {
                    val userCryptoKey = UserCryptoKey(data.encryptKey, data.iv, data.version, data.expireTime)
                    onSuccess(userCryptoKey)
                } else {
                    onFailure(-1, "UserCryptoKeyResp is null")
                }
            } else {
                FLog.d("RestUtil", "response is not successful:$response")
                ApiError.convert(response).let {
                    // A blank errorMsg falls back to the body error, so the caller still gets text
                    // when the server sends no message.
                    val actualErrorMsg = if (it.errorMsg.isBlank()) it.bodyError else it.errorMsg
                    Throwable(actualErrorMsg)

                    onError(it.errorCode, actualErrorMsg)
                }
            }
        }

    }

    /**
     * Written only after a fetch succeeds and never cleared on failure.
     */
    private var cachedUserKey: UserCryptoKey? = null


    override fun apis(): Array<String> {
        return arrayOf(API_GET_LATEST_USER_KEY, API_SM4_ENCRYPT)
    }

    /**
     * Names not in apis() match no branch, and the callback is never called for them.
     */
    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            API_GET_LATEST_USER_KEY -> {
                fetchLatestUserKey(callback)
            }
            API_SM4_ENCRYPT -> {
                encryptPlainText(param, callback)
            }
        }
    }

    private fun fetchLatestUserKey(callback: ICallback) {
        // Joins code and message with a space, so a transport failure with code -1 and no message
        // becomes "-1 null".
        val onUserKeyResponse: (Int, String?) -> Unit = { code, msg ->
            FLog.d(TAG, "getLatestUserKey onFailure $code $msg")
            callback.fail("$code $msg")
        }
        val onSuccess: (UserCryptoKey) -> Unit = { userCryptoKey ->
            FLog.d(TAG, "getLatestUserKey onSuccess")
            callback.onSuccess(JSONObject()
                    .put("encryptKey", userCryptoKey.encryptKey)
                    .put("iv", userCryptoKey.iv)
                    .put("version", userCryptoKey.version)
                    .put("expireTime", userCryptoKey.expireTime))
        }
        // Used by both fetch paths so every fetched key is cached before the caller is answered.
        val onLoadUserKey: (UserCryptoKey) -> Unit = { userCryptoKey ->
            cachedUserKey = userCryptoKey
            onSuccess(userCryptoKey)
        }

        // A cached key that has not yet expired is returned directly
        val userKey = cachedUserKey
        // expireTime is compared with epoch milliseconds, so a key expiring 1 ms from now is
        // served from cache, while one expiring exactly now is fetched again.
        if (userKey != null && userKey.expireTime > System.currentTimeMillis()) {
            onSuccess(userKey)
            return
        }
        val finAppInfo = host.finAppInfo
        if (finAppInfo.requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name) {
            //可以直接走ipc请求
            host.invokeAidlServerApi(API_GET_LATEST_USER_KEY) { val ipa = this
                ipa.getLatestUserKey(GsonBuilder().setExclusionStrategies(SkipFieldStrategy()).create().toJson(finAppInfo), object : IpcCallbacks.Callback {
                    override fun onSuccess(response: String) {
                        gSon.fromJson(response, UserCryptoKey::class.java).let {
                            onLoadUserKey(it)
                        }
                    }

                    override fun onCancel() {
                        onUserKeyResponse(-1, "Canceled")
                    }

                    override fun onFailure(code: Int, msg: String?) {
                        onUserKeyResponse(code, msg)
                    }
                })
            }
        } else {
            val storeConfig = finAppInfo.finStoreConfig

            var storeUserId: String? = null
            var encryptStoreUserId: String? = null
            val userId = host.finAppConfig.userId
            // Only one of the two user id fields is set; when encryptUserId is true the plain id
            // stays null.
            if (storeConfig.encryptUserId) {
                encryptStoreUserId = SdkCoreHolder.instance.encodeContentBySM(userId)
            } else {
                storeUserId = userId
            }
            val storeConfigJson = gSon.toJson(storeConfig)
            StoreApiProvider.getV1Api()
                    .getLatestUserKey(storeConfigJson, UserCryptoKeyReq(finAppInfo.appId, storeUserId, encryptStoreUserId).also {
                        it.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                    })
                    .enqueue(UserKeyCallback(onUserKeyResponse, onLoadUserKey, onUserKeyResponse))
        }
    }

    private fun encryptPlainText(param: JSONObject, callback: ICallback) {
        // optString yields an empty string for a missing key, so an absent and an empty plainText
        // both fail here.
        val plainText = param.optString("plainText")
        if (plainText.isEmpty()) {
            callback.fail("plainText is empty")
            return
        }
        val result = SdkCoreHolder.instance.encodeContentBySM(plainText)
        // Null or empty encoder output is treated as failure rather than returned as an empty
        // result.
        if (result.isNullOrEmpty()) {
            callback.fail("encrypt failed")
            return
        }
        callback.onSuccess(JSONObject().put("result", result))
    }

    companion object {
        private const val API_GET_LATEST_USER_KEY = "getLatestUserKey"

        private const val API_SM4_ENCRYPT = "sm4Encrypt"

        private const val TAG = "InnerApi"
    }
}
