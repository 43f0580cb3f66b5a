/*
 * Keeps per-request cache entries in an encrypted store that is chosen by API server, app id and
 * user id, keyed by cacheId. Each operation looks the store up again through getCacheDao, which
 * goes through StoreManager.getOrCreateInstance. setCache rejects empty data; getCacheData returns
 * its JSON at once and drops the data field once createTime plus maxAge has passed. The delete and
 * clear calls report success without checking what was removed.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.RequestCacheStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException
import org.json.JSONObject

class RequestCacheApi(
    private val host: Host
) {

    companion object {
        private const val TAG = "RequestCacheModule"
    }

    private fun getCacheDatabase(): StoreManager {
        return StoreManager.getOrCreateInstance(host.activity.application)
    }

    /**
     * Entries written under one server, app and user are read back only under the same three
     * values.
     */
    private fun getCacheDao(): RequestCacheStore {
        return getCacheDatabase().getEncryptedFileStore(
            host.finAppInfo.finStoreConfig.apiServer,
            host.appConfig.appId,
            host.finAppConfig.userId
        )
    }

    fun setCache(event: String, param: JSONObject, callback: ICallback) {
        val data = param.optString("data")
        // optString gives "" for a missing key, so a missing "data" also fails here.
        if (data.isNullOrEmpty()) {
            callback.onFail(
                apiFail(
                    event,
                    "data is invalid"
                )
            )
            return
        }
        // Missing fields default to "" for cacheId and ruleId and to 0 for createTime and maxAge.
        val cacheId = param.optString("cacheId")
        val createTime = param.optLong("createTime")
        val maxAge = param.optLong("maxAge")
        val ruleId = param.optString("ruleId")
        val requestCache = RequestCache(
            cacheId,
            createTime,
            maxAge,
            data,
            ruleId
        )
        getCacheDao().save(requestCache)
        callback.onSuccess(null)
    }

    @Throws(JSONException::class)
    fun getCacheData(event: String, param: JSONObject): String {
        val cacheId = param.optString("cacheId")
        val res = getCacheDao().getById(cacheId)
        res?.let {
            val createTime = it.createTime
            val maxAge = it.maxAge
            val now = System.currentTimeMillis()
            val cacheData = JSONObject()
            cacheData.put("cacheId", it.cacheId)
            cacheData.put("createTime", it.createTime)
            cacheData.put("maxAge", it.maxAge)
            cacheData.put("ruleId", it.ruleId)
            // Example: createTime 1000 and maxAge 500 count as expired once now exceeds 1500; with
            // both left at 0, every read counts as expired.
            val isCacheExpired = now > createTime + maxAge
            FLog.d(TAG, "isCacheExpired: $isCacheExpired ;  cacheData: ${gSon.toJson(it)}")
            val apiResult = apiOk(event)
            // Expired entries are returned without their data
            if (!isCacheExpired) {
                cacheData.put("data", it.data)
            }
            apiResult.put("data", cacheData)
            return apiResult.toString()
        } ?: kotlin.run {
            val apiResult = apiOk(event)
            apiResult.put("data", JSONObject())
            return apiResult.toString()
        }
    }

    fun deleteCache(param: JSONObject, callback: ICallback) {
        val cacheId = param.optString("cacheId")
        getCacheDao().deleteById(cacheId)
        callback.onSuccess(null)
    }

    fun deleteCaches(param: JSONObject, callback: ICallback) {
        // A missing or non-array "cacheIds" deletes nothing, yet success is still reported.
        val cacheIds = param.optJSONArray("cacheIds")
        cacheIds?.let {
            for (i in 0 until it.length()) {
                val cacheId = it.optString(i)
                getCacheDao().deleteById(cacheId)
            }
        }
        callback.onSuccess(null)
    }

    fun clearCache(callback: ICallback) {
        // Clears the store for the current server, app and user only.
        getCacheDao().clearAll()
        callback.onSuccess(null)
    }
}
