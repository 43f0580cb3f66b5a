/*
 * Stores, reads and removes string values for a mini-program in one Android SharedPreferences file
 * per app and user, answering each call either through an ICallback or as a JSON string built by
 * syncApi. Every write stores data.toString() under its key, so any JSON value comes back as text.
 * Writes first check two byte limits: one per key and one for the whole file. The running total is
 * kept in currentSize, which is recomputed from the file after writes and removals, set to zero on
 * clear, and read by the write methods before they store anything.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import android.content.SharedPreferences

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.log.FLog

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageModuleHandler(private val host: Host, private val syncApi: BaseApi) {

    companion object {
        const val TAG = "StorageModuleHandler"
        /**
         * Limit on the UTF-8 byte length of key plus data text for one entry; a size exactly equal
         * to it is still accepted.
         */
        const val MAX_SINGLE_KEY_DATA_SIZE = 1048576 //1MB
        /**
         * Limit on the whole file as measured by computeCurrentSize; writes check it with >=
         * before storing.
         */
        const val MAX_ALL_DATA_SIZE = 10485760 //10MB
        /**
         * Divisor that getStorageInfo uses to report sizes in KB; integer division drops the
         * remainder, so 2047 bytes report as 1.
         */
        const val KEY_DATA_SIZE_UNIT = 1024 //1KB
    }

    /**
     * Must stay declared above currentSize: computeCurrentSize runs while currentSize is being
     * initialised and reads context, which would still be null if it were declared later.
     */
    private val context = host.activity
    private var storageFile: File? = null
    /**
     * Cached total size of the preference file, measured once at construction and kept up to date
     * by the write, remove and clear methods so limit checks need not reread the file.
     */
    private var currentSize: Long = computeCurrentSize()

    /**
     * Name of the preference file, computed again on each access: appId followed by userId, with
     * path separators replaced so the result is a single file name; for example appId "app1" and
     * userId "a/b" give "app1a_s_b". A blank result makes most methods fail before touching
     * storage.
     */
    private val preferenceName: String
        get() = host.appId + host.finAppConfig.userId.orEmpty().replace(
            File.separator,
            "_s_"
        )

    fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }
        // The total is checked before the new entry is added, so one write may take the file past
        // 10 MB; only the writes after it are refused.
        if (currentSize >= MAX_ALL_DATA_SIZE) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${context.getString(R.string.fin_applet_all_data_max_ten_mb)}"
                )
            )
            return
        }
        val key = param.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }
        // opt returns null only when "data" is missing; a JSON null value is JSONObject.NULL and
        // is stored as its text.
        val data = param.opt("data") ?: run {
            callback.onFail()
            return
        }
        // Size counts key and value text together; for key "ab" and data "café" the string
        // "abcafé" is 7 bytes in UTF-8.
        val kvPair = key + data
        val dataSize = kvPair.toByteArray().size
        FLog.d(TAG, "setStorage dataSize : $dataSize")
        if (dataSize > MAX_SINGLE_KEY_DATA_SIZE) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${context.getString(R.string.fin_applet_single_key_max_one_mb)}"
                )
            )
            return
        }
        // apply() updates the in-memory map at once and writes to disk in the background, so the
        // recomputation on the next line already sees the new entry.
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit()
            .putString(key, data.toString()).apply()
        currentSize = computeCurrentSize()
        FLog.d(TAG, "setStorage mCurSize : $currentSize")
        callback.onSuccess(null)
    }

    /**
     * Same checks and storage as setStorage, but each outcome is returned as a JSON string from
     * syncApi instead of going through a callback.
     */
    fun setStorageSync(event: String, param: JSONObject): String? {
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        if (currentSize >= MAX_ALL_DATA_SIZE) {
            return syncApi.getFailureRes(
                event,
                context.getString(R.string.fin_applet_all_data_max_ten_mb)
            )
        }
        val key = param.optString("key")
        if (key.isBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }
        val data = param.opt("data")
            ?: return syncApi.getFailureRes(event, "data is null")
        val kvPair = key + data
        val dataSize = kvPair.toByteArray().size
        FLog.d(TAG, "setStorage dataSize : $dataSize")
        if (dataSize > MAX_SINGLE_KEY_DATA_SIZE) {
            return syncApi.getFailureRes(
                event,
                context.getString(R.string.fin_applet_single_key_max_one_mb)
            )
        }
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit()
            .putString(key, data.toString()).apply()
        currentSize = computeCurrentSize()
        FLog.d(TAG, "setStorageSync mCurSize : $currentSize")
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }
        val key = param.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }
        try {
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).run {
                // contains is checked first so a missing key is reported as not found, while a
                // stored empty string still returns successfully.
                if (!this.contains(key)) {
                    callback.onFail(JSONObject().put("errMsg", "$event:fail data not found"))
                    return
                }
                val result = this.getString(key, "")
                // dataType is always "String" because every value is written with putString.
                callback.onSuccess(
                    JSONObject().put("data", result)
                        .put("dataType", "String")
                )
            }
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Same lookup as getStorage; the stored value is added to syncApi's success object and
     * returned as text.
     */
    fun getStorageSync(event: String, param: JSONObject): String {
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        val key = param.optString("key")
        if (key.isBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }
        try {
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).run {
                if (!this.contains(key)) {
                    return syncApi.getFailureRes(event, "data not found")
                }
                val result = this.getString(key, "")
                return syncApi.getSuccessRes(event)
                    .put("data", result)
                    .put("dataType", "String")
                    .toString()
            }
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * Succeeds even when the key is absent; in that case the returned data is the "" default of
     * getString. The value is read before removal so the caller gets what was deleted.
     */
    fun removeStorage(param: JSONObject, callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }
        val key = param.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }
        try {
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).run {
                val result = this.getString(key, "")
                this.edit().remove(key).apply()
                currentSize = computeCurrentSize()
                callback.onSuccess(JSONObject().put("data", result))
            }
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            currentSize = computeCurrentSize()
            callback.onFail()
        }
    }

    /**
     * Same as removeStorage, returning the removed value inside syncApi's success JSON.
     */
    fun removeStorageSync(event: String, param: JSONObject): String? {
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        val key = param.optString("key")
        if (key.isBlank()) {
            return syncApi.getFailureRes(event, "key is empty")
        }
        try {
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).run {
                val result = this.getString(key, "")
                this.edit().remove(key).apply()
                currentSize = computeCurrentSize()
                FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
                return syncApi.getSuccessRes(event).put("data", result).toString()
            }
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            currentSize = computeCurrentSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * Removes every key in the file and sets the cached size straight to zero instead of
     * recomputing it.
     */
    fun clearStorage(callback: ICallback) {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        storageFile?.delete()
        currentSize = 0L
        callback.onSuccess(null)
    }

    /**
     * Same as clearStorage, returning syncApi's success JSON.
     */
    fun clearStorageSync(event: String): String {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        storageFile?.delete()
        currentSize = 0L
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorageInfo(callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }
        var sharedPreferences: SharedPreferences? = null
        try {
            sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            // Keys come from a snapshot of the whole map, so their order follows the map and not
            // insertion order.
            val keys = JSONArray(sharedPreferences?.all?.keys)
            val result = JSONObject()
            // Recomputed here so the reported size reflects the file even if it changed outside
            // this handler.
            currentSize = computeCurrentSize()
            // Both sizes are in KB; the limit always reports 10485760 / 1024 = 10240.
            result.put("keys", keys)
                .put("currentSize", currentSize / KEY_DATA_SIZE_UNIT)
                .put("limitSize", MAX_ALL_DATA_SIZE / KEY_DATA_SIZE_UNIT)
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Same report as getStorageInfo, returned as syncApi's success JSON.
     */
    fun getStorageInfoSync(event: String): String {
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        return try {
            val sharedPreferences =
                context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val keys = JSONArray(sharedPreferences?.all?.keys)
            currentSize = computeCurrentSize()
            syncApi.getSuccessRes(event).put("keys", keys)
                .put("currentSize", currentSize / KEY_DATA_SIZE_UNIT)
                .put("limitSize", MAX_ALL_DATA_SIZE / KEY_DATA_SIZE_UNIT).toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            syncApi.getFailureRes(event, e.localizedMessage)
        }

    }

    /**
     * 批量设置data
     */
    fun batchSetStorage(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchSetStorage event=$event params=$param")
        if (preferenceName.isBlank()) {
            callback.apply { onFail(apiFail(event, "PreferenceName is $preferenceName")) }
            return
        }
        // As in setStorage, the total limit is checked only once before the batch; items written
        // during the loop may take the file past it.
        if (currentSize >= MAX_ALL_DATA_SIZE) {
            callback.apply {
                onFail(
                    apiFail(
                        event,
                        context.getString(R.string.fin_applet_all_data_max_ten_mb)
                    )
                )
            }
            return
        }
        val dataList = param.optJSONArray("data")
        if (dataList == null || dataList.length() == 0) {
            callback.apply { onFail(apiFail(event, "data is null or empty")) }
            return
        }

        // 防止中途出错导致的错误范围内的回滚
        for (i in 0 until dataList.length()) {
            val json = dataList.optJSONObject(i) ?: continue
            val key = json.optString("key")
            if (key.isBlank()) {
                callback.apply { onFail(apiFail(event, "internal error set DB data fail")) }
                return
            }
        }

        // Second pass writes items one at a time, each with its own apply(). An item with missing
        // data or an oversized key plus value ends the call, and the items before it stay saved.
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).apply {
            for (i in 0 until dataList.length()) {
                val json = dataList.optJSONObject(i) ?: continue
                val key = json.optString("key")
                if (key.isBlank()) {
                    callback.apply { onFail(apiFail(event, "internal error set DB data fail")) }
                    return
                }
                val data = json.opt("data")
                if (data == null) {
                    callback.apply { onFail(apiFail(event, "value is null")) }
                    return
                }
                val kvPair = key + data
                val dataSize = kvPair.toByteArray().size
                if (dataSize > MAX_SINGLE_KEY_DATA_SIZE) {
                    callback.apply {
                        onFail(
                            apiFail(
                                event,
                                context.getString(R.string.fin_applet_single_key_max_one_mb)
                            )
                        )
                    }
                    return
                }
                edit().putString(key, data.toString()).apply()
                // Recomputed after each item, so the cached size is up to date even when the loop
                // stops early.
                currentSize = computeCurrentSize()
            }
        }
        // Reached only when no item failed.
        callback.onSuccess(null)
    }

    /**
     * 批量设置data。同步
     */
    fun batchSetStorageSync(event: String, param: JSONObject): String? {
        FLog.d(TAG, "batchSetStorageSync event=$event params=$param")
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        if (currentSize >= MAX_ALL_DATA_SIZE) {
            return syncApi.getFailureRes(
                event,
                context.getString(R.string.fin_applet_all_data_max_ten_mb)
            )
        }
        val dataList = param.optJSONArray("data")
        if (dataList == null || dataList.length() == 0) {
            return syncApi.getFailureRes(event, "data is null or empty")
        }

        // 防止中途出错导致的错误范围内的回滚
        for (i in 0 until dataList.length()) {
            val json = dataList.optJSONObject(i) ?: continue
            val key = json.optString("key")
            if (key.isBlank()) {
                return syncApi.getFailureRes(event, "internal error set DB data fail")
            }
        }

        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).apply {
            for (i in 0 until dataList.length()) {
                val json = dataList.optJSONObject(i) ?: continue
                val key = json.optString("key")
                if (key.isBlank()) {
                    return syncApi.getFailureRes(event, "internal error set DB data fail")
                }
                val data = json.opt("data")
                    ?: return syncApi.getFailureRes(event, "value is null")
                val kvPair = key + data
                val dataSize = kvPair.toByteArray().size
                if (dataSize > MAX_SINGLE_KEY_DATA_SIZE) {
                    return syncApi.getFailureRes(
                        event,
                        context.getString(R.string.fin_applet_single_key_max_one_mb)
                    )
                }
                edit().putString(key, data.toString()).apply()
                currentSize = computeCurrentSize()
            }
        }
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * 批量获取data。同步
     */
    fun batchGetStorageSync(event: String, param: JSONObject): String? {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$param")
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        try {
            val sharedPreferences =
                context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val dataList = param.optJSONArray("data")
            if (dataList == null) {
                return syncApi.getFailureRes(event, "empty keys")
            }

            val resultArray = JSONArray()
            for (i in 0 until dataList.length()) {
                // optString turns a non-string entry into its text and a missing one into "", so
                // only a blank result stops the call.
                val key = dataList.optString(i)
                if (key.isBlank()) {
                    return syncApi.getFailureRes(event, "key is empty")
                }
                val data = if (sharedPreferences.contains(key)) {
                    sharedPreferences.getString(key, "")
                } else {
                    null
                }
                resultArray.put(data)
            }
            return syncApi.getSuccessRes(event).put("data", resultArray).toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            return syncApi.getFailureRes(event, t.localizedMessage)
        }
    }

    /**
     * 批量获取data
     */
    fun batchGetStorage(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$param")
        if (preferenceName.isBlank()) {
            callback.onFail(apiFail("PreferenceName is $preferenceName"))
            return
        }
        try {
            val sharedPreferences =
                context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val dataList = param.optJSONArray("keyList")
            if (dataList == null) {
                callback.onFail(apiFail(event, "empty keys"))
                return
            }

            val resultArray = JSONArray()
            for (i in 0 until dataList.length()) {
                val key = dataList.optString(i)
                if (key.isBlank()) {
                    callback.onFail(apiFail(event, "key is empty"))
                    return
                }
                val data = if (sharedPreferences.contains(key)) {
                    sharedPreferences.getString(key, "")
                } else {
                    null
                }
                resultArray.put(data)
            }
            callback.onSuccess(apiOk(event).put("dataList", resultArray))
        } catch (t: Throwable) {
            t.printStackTrace()
            // localizedMessage can be null, so "" is passed instead.
            callback.onFail(apiFail(event, t.localizedMessage ?: ""))
        }
    }

    /**
     * Measures the file by turning the whole preference map into its toString text and counting
     * its bytes; for a map holding a=1 the text "{a=1}" is 5 bytes. Braces and separators are
     * counted too. The count may be null, and DimensionUtils.sizeOf receives it as it is.
     */
    private fun computeCurrentSize(): Long {
        val preference = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        val currentSize = preference.all?.toString()?.toByteArray()?.size
        return DimensionUtils.sizeOf(currentSize).toLong()
    }
}
