/*
 * Stores a per-app debug flag in the applet extension-info store, creating the record on the first
 * set and reading false when no record exists.
 */
package com.syvonix.lib.applet.debug

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.cache.FinAppletExtInfoCache
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo

class DebugConfig(context: Context, private val appId: String) {

    private val appStore = StoreManager.getOrCreateInstance(context.applicationContext as Application)

    private val database: FinAppletExtInfoCache get() = appStore.appletExtInfoStore

    fun setDebugEnabled(enabled: Boolean) {
        var info = database.getById(appId)
        if (info == null) {
            info = FinAppletExtInfo(appId, enabled)
            database.save(info)
        } else if (info.enableDebug != enabled) {
            info.enableDebug = enabled
            database.save(info)
        }
    }

    fun isDebugEnabled(): Boolean {
        return database.getById(appId)?.enableDebug ?: false
    }

}
