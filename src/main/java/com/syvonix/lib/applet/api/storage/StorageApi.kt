/*
 * Maps applet storage event names onto a StorageModuleHandler through two entry points. The
 * three-argument invoke serves callback-based events. The two-argument invoke serves names ending
 * in "Sync" and returns the handler's string result directly. Every private method here only
 * forwards to the handler, so all storage behaviour lives in that class. The handler is built on
 * first use and then shared by both paths.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

/**
 * 缓存数据
 */
class StorageApi(host: Host) : SyncApi(host.activity) {

    /**
     * Created on the first storage call, not at construction, and reused by every later sync and
     * async call. It receives both the host and this StorageApi instance.
     */
    private val storageModuleHandler: StorageModuleHandler by lazy {
        StorageModuleHandler(host, this)
    }

    /**
     * Every name listed here must be matched by one of the two invoke overloads: names without
     * "Sync" in the callback version, names with it in the returning version.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "setStorage",
            "setStorageSync",
            "getStorage",
            "getStorageSync",
            "batchSetStorage",
            "batchSetStorageSync",
            "batchGetStorage",
            "batchGetStorageSync",
            "getStorageInfo",
            "getStorageInfoSync",
            "removeStorage",
            "removeStorageSync",
            "clearStorage",
            "clearStorageSync"
        )
    }

    /**
     * A "Sync" name reaching this overload matches no branch and is dropped without calling the
     * callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "batchGetStorage" -> batchGetStorage(event, param, callback)
            "clearStorage" -> clearStorage(callback)
            "batchSetStorage" -> batchSetStorage(event, param, callback)
            "setStorage" -> setStorage(event, param, callback)
            "getStorage" -> getStorage(event, param, callback)
            "getStorageInfo" -> getStorageInfo(callback)
            "removeStorage" -> removeStorage(param, callback)
        }
    }

    /**
     * Unrecognised events, including the callback-style names, give null instead of a result
     * string.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            "clearStorageSync" -> clearStorageSync(event)
            "batchGetStorageSync" -> batchGetStorageSync(event, param)
            "batchSetStorageSync" -> batchSetStorageSync(event, param)
            "setStorageSync" -> setStorageSync(event, param)
            "getStorageSync" -> getStorageSync(event, param)
            "getStorageInfoSync" -> getStorageInfoSync(event)
            "removeStorageSync" -> removeStorageSync(event, param)
            else -> null
        }
    }

    private fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.setStorage(event, param, callback)
    }

    private fun setStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.setStorageSync(event, param)
    }

    private fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.getStorage(event, param, callback)
    }

    /**
     * Unlike the other sync forwards, this one is declared to return a non-null String, so the
     * handler's getStorageSync must never return null.
     */
    private fun getStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.getStorageSync(event, param)
    }

    private fun batchSetStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.batchSetStorage(event, param, callback)
    }

    private fun batchSetStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.batchSetStorageSync(event, param)
    }

    private fun batchGetStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.batchGetStorage(event, param, callback)
    }

    private fun batchGetStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.batchGetStorageSync(event, param)
    }

    /**
     * getStorageInfo, removeStorage and clearStorage pass no event name to the handler, unlike the
     * set and get forwards.
     */
    private fun getStorageInfo(callback: ICallback) {
        storageModuleHandler.getStorageInfo(callback)
    }

    private fun getStorageInfoSync(event: String): String? {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun removeStorage(param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(param, callback)
    }

    /**
     * The sync remove passes the event name, while its callback counterpart above does not.
     */
    private fun removeStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    private fun clearStorage(callback: ICallback) {
        storageModuleHandler.clearStorage(callback)
    }

    /**
     * The handler's string is returned unchanged; a null from it reaches the caller of invoke the
     * same way as an unknown event.
     */
    private fun clearStorageSync(event: String): String? {
        return storageModuleHandler.clearStorageSync(event)
    }

    /**
     * Declared empty, so it adds no shared members.
     */
    companion object

}
