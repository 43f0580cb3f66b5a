package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * One FinStore for each FinStoreConfig of the SDK's configuration, in the configured order; the
 * first is the default store.
 */
class FinStores(application: Application, finAppConfig: FinAppConfig) {

    private val stores: List<FinStore> =
        finAppConfig.finStoreConfigs.orEmpty().map { FinStore(application, it, finAppConfig) }

    /** The store whose apiServer is the given one, or null when none is configured for it. */
    fun getStore(apiServer: String): FinStore? = stores.firstOrNull { it.finStoreConfig.apiServer == apiServer }

    fun getDefaultStore(): FinStore? = stores.firstOrNull()

    fun getAllStores(): List<FinStore> = stores

    /**
     * The number of configured stores must not pass the number that the default store's licence
     * allows; with no licence granted, no number is valid.
     */
    fun isAppStoreNumValid(): Boolean {
        val allowed = getDefaultStore()?.licenseConfigManager?.getAppStoreNum() ?: return false
        return stores.size <= allowed
    }
}
