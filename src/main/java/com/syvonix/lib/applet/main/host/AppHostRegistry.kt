/*
 * Keeps ComponentHost instances by app id in one process-wide map that is created lazily on first
 * use. createHost builds a host and registers it, and getHost and removeHost look it up or drop it
 * by the same id.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import java.util.WeakHashMap

internal object AppHostRegistry {
    /**
     * Keys are held weakly, so an entry can disappear once nothing else references its appId
     * string, and getHost may then return null.
     */
    private val hostMap by lazy { WeakHashMap<String, ComponentHost>() }

    fun createHost(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        isFirstIn: Boolean,
        isReload: Boolean,
        pages: List<String>?,
        error: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback
    ): ComponentHost {
        val host = ComponentHost(
            activity,
            finAppInfo,
            isFirstIn,
            isReload,
            pages,
            error,
            originalFinAppConfig,
            originalFinAppInfo,
            callback
        )
        // A second host for the same appId replaces the first without notice.
        hostMap[finAppInfo.appId] = host
        return host
    }

    fun removeHost(appId: String): ComponentHost? {
        // Returns the removed host, or null if none was registered.
        return hostMap.remove(appId)
    }

    fun getHost(appId: String): ComponentHost? {
        return hostMap[appId]
    }
}
