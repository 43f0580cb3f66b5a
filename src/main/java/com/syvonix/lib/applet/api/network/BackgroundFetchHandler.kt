/*
 * Serves background fetch token and fetched-data requests from a BackgroundFetchStore chosen by
 * API server, app id and user id. Each public method resolves the store afresh through the
 * application-wide StoreManager. The token lives under the fixed record id "token". Fetched data
 * is looked up by its fetchType, "periodic" or "pre". Results go to the ICallback as apiOk or
 * apiFail objects.
 */
package com.syvonix.lib.applet.api.network

import android.app.Application

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.BackgroundFetchStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class BackgroundFetchHandler(private val application: Application, private val host: Host) {

    /**
     * Reads the current host values on every call, so no store reference is kept in this class.
     */
    private fun getStore(): BackgroundFetchStore {
        val apiUrl = host.finAppInfo.finStoreConfig.apiServer
        val appId = host.appConfig.appId
        val userId = host.finAppConfig.userId
        FLog.d(TAG, "getBackgroundFetchStore: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")
        return getStoreManager().getFileStore(apiUrl, appId, userId)
    }

    private fun getStoreManager(): StoreManager {
        return StoreManager.getOrCreateInstance(application)
    }

    fun getToken(event: String, param: JSONObject, callback: ICallback) {
        val store = getStore()
        // Both a missing record and an empty token are reported as "token not found".
        val data = store.getById(KEY_TOKEN)
        val token = data?.token
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token not found"))
        } else {
            callback.onSuccess(apiOk(event).apply {
                put("token", token)
            })
        }
    }

    fun setToken(event: String, param: JSONObject, callback: ICallback) {
        val token = param.optString("token")
        // optString returns "" for a missing key, so an absent token is rejected here too.
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token is invalid"))
            return
        }

        // Saves under KEY_TOKEN, the same id that getToken reads back. On success the callback
        // gets a null payload.
        val data = BackgroundFetchData(KEY_TOKEN, token = token)
        val store = getStore()
        store.save(data)
        callback.onSuccess(null)
    }

    fun getFetchedData(event: String, param: JSONObject, callback: ICallback) {
        val fetchType = param.optString("fetchType")
        // Only "periodic" and "pre" are accepted, and the fetchType string is used directly as the
        // store record id.
        when (fetchType) {
            KEY_PERIODIC, KEY_PRE -> {
                // ok
            }
            else -> {
                callback.onFail(apiFail(event, "invalid fetchType"))
                return
            }
        }

        val store = getStore()
        val data = store.getById(fetchType)
        val fetchedData = data?.fetchedData
        if (fetchedData.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "data not found"))
        } else {
            // If the start params are null, the path, query and scene values are null, and
            // JSONObject.put with a null value leaves those keys out.
            val startParams = host.finAppInfo.getStartParams()
            callback.onSuccess(apiOk(event).apply {
                put("fetchedData", data?.fetchedData)
                put("timeStamp", data?.timeStamp)
                put("path", startParams?.pageURL)
                put("query", startParams?.launchParams)
                put("scene", startParams?.scene)
            })
        }
    }

    companion object {
        private const val TAG = "BackgroundFetchHandler"
        private const val KEY_TOKEN = "token"
        private const val KEY_PERIODIC = "periodic"
        private const val KEY_PRE = "pre"
    }
}
