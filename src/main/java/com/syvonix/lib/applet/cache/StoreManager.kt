/*
 * Keeps one app-wide registry of cache stores. Fixed stores are built lazily on first access.
 * Keyed stores are created on demand and kept in maps, so a repeated key returns the same
 * instance. Callers must get the manager through getOrCreateInstance, which builds it once; later
 * calls ignore their arguments.
 */
package com.syvonix.lib.applet.cache

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.modules.ext.orDefaultFrom
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil

class StoreManager private constructor(
    private val application: Application,
    private val debugEnabled: Boolean
) {
    val appletStore by lazy {
        FinAppletCache(application, debugEnabled)
    }
    val usedAppletStore by lazy {
        UsedAppletCache(application, false)
    }

    val appletExtInfoStore by lazy {
        FinAppletExtInfoCache(application, debugEnabled)
    }

    val renderingCacheStore by lazy {
        RenderingCacheStore(application)
    }

    val privacySettingStore by lazy {
        PrivacySettingCache(application)
    }

    /**
     * Entries are never removed, so each organ store lives as long as the manager.
     */
    private val organStores = LinkedHashMap<String, DomainCrtCache>()

    @Synchronized
    fun getOrganStore(organId: String): DomainCrtCache {
        return organStores[organId] ?: DomainCrtCache(application, organId).also { organStores[organId] = it }
    }

    private val apiUrlStores = LinkedHashMap<String, ReportEventStore>()

    @Synchronized
    fun getApiUrlStore(apiUrl: String): ReportEventStore {
        val url = apiUrl.removePrefix("https://").removePrefix("http://")
        return apiUrlStores[url] ?: ReportEventStore(application, url).also { apiUrlStores[url] = it }
    }

    private val cacheStores = LinkedHashMap<String, RequestCacheStore>()
    /**
     * The plain and encrypted getters use separate maps, so they return different instances even
     * for the same directory.
     */
    private val keyedStores = LinkedHashMap<String, BackgroundFetchStore>()

    @Synchronized
    fun getFileStore(apiUrl: String, appId: String, userId: String?): BackgroundFetchStore {
        val directory = buildCacheDirectory(apiUrl, appId, userId)
        return keyedStores[directory] ?: BackgroundFetchStore(directory, application, false).also {
            keyedStores[directory] = it
        }
    }

    @Synchronized
    fun getEncryptedFileStore(apiUrl: String, appId: String, userId: String?): RequestCacheStore {
        val directory = buildCacheDirectory(apiUrl, appId, userId)
        return cacheStores[directory] ?: RequestCacheStore(directory, application, true).also {
            cacheStores[directory] = it
        }
    }

    private fun buildCacheDirectory(apiUrl: String, appId: String, userId: String?): String {
        FLog.d(TAG, "createDirectoryByAppInfo: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")

        // The key has the form md5(apiUrl)/appId/md5(user). DefaultCacheKeyMapper is handed to
        // orDefaultFrom to supply the user part.
        return "${MD5Utils.getMD5String(apiUrl)}/$appId/${MD5Utils.getMD5String(userId.orDefaultFrom(DefaultCacheKeyMapper))}"
    }

    /**
     * Ignores its input and always returns "defaultcache".
     */
    private object DefaultCacheKeyMapper: (String?) -> String {
        override fun invoke(value: String?): String {
            return "defaultcache"
        }

    }

    companion object {

        private const val TAG = "StoreManager"

        @Volatile
        private var INSTANCE: StoreManager? = null

        fun getOrCreateInstance(application: Application, debugEnabled: Boolean = true): StoreManager {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = StoreManager(application, debugEnabled)
                    }
                }
            }
            return INSTANCE!!
        }

        /**
         * Deletes root/store/storeName/md5(apiUrl)/appId/, which covers every user subdirectory
         * under that app. Store instances already cached in the maps are left in place.
         */
        fun clearStore(context: Context, storeName: String, apiUrl: String, appId: String) {
            context.buildStorePath(storeName).let {
                val mainPath = "$it/${MD5Utils.getMD5String(apiUrl)}/$appId/"
                FileUtils2.deleteFile(mainPath)
            }
        }

        private fun Context.buildStorePath(storeName: String): String {
            return "${StorageUtil.getRootPath(this)}/store/$storeName"
        }
    }
}
