/*
 * Decides which report upload settings the SDK uses and keeps them as a JSON string persisted
 * separately for each API server. Callers start at checkReportConfigCache. It returns the stored
 * cache directly, or fetches from the store API through Retrofit when no cache exists or the cache
 * is older than a day. Each handled fetch outcome merges a ReportConfig into the store with
 * updateReportConfigCache and then reads it back through getReportConfigCache before calling the
 * callback. Success, error response and transport failure all take this path.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as ApiResponseWrapper
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.PersistentValue

class ReportConfigRepository(private val application: Application, private val finStore: FinStore) {

    private val finStoreConfig: FinStoreConfig by lazy { finStore.getFinStoreConfig() }
    private val deviceManager by lazy { DeviceManager(application) }
    /**
     * Stored through PersistentValue under a key built from the configured apiServer, so each
     * server has its own cache; the key is computed once at construction from finStore directly.
     */
    private var reportConfigCacheString: String by PersistentValue(
        application,
        "${finStore.getFinStoreConfig().apiServer}_reportConfigCache",
        ""
    )

    /**
     * 上传上报日志频率配置拉取结果监听器
     */
    interface ReportConfigCallback {
        fun onReportConfigLoaded(reportConfigCache: ReportConfigCache)
    }

    /**
     * 1. 找本地的是否存在 ReportConfig 缓存，如果不存在，使用设定的默认配置
     */
    private fun getReportConfigCache(): ReportConfigCache {
        var reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d(TAG, "getReportConfigCache reportConfigCache : $reportConfigCache")
        // A default built when the stored text does not parse is persisted at once. Its cacheTime
        // of -1 makes checkReportConfigCache treat it as expired, since now minus -1 exceeds a
        // day.
        if (reportConfigCache == null) {
            reportConfigCache = createDefaultCache()
            reportConfigCacheString = reportConfigCache.toJson()
        }
        FLog.d(TAG, "getReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        return reportConfigCache
    }

    /**
     * 创建默认的缓存对象
     */
    private fun createDefaultCache(): ReportConfigCache {
        // Equals what updateReportConfigCache derives from createDefaultReportConfig: 43200 × 1000
        // = 43200000 and 10 × 1024 = 10240.
        return ReportConfigCache(
                true,
                100,
                43200000,
                10240,
                listOf("applet_start"),
                -1L
        )
    }

    /**
     * Unscaled fallback merged after a failed fetch, so the cache gets defaults with a fresh
     * cacheTime and is not refetched for another day.
     */
    private fun createDefaultReportConfig(): ReportConfig {
        return ReportConfig(
                true,
                100,
                43200,
                10,
                listOf("applet_start")
        )
    }

    /**
     * 2. 看下缓存是否需要更新
     */
    fun checkReportConfigCache(reportConfigCallback: ReportConfigCallback) {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d(TAG, "checkReportConfigCache reportConfigCache : $reportConfigCache")
        // reportConfigCache 已经有值了证明是拉取过的
        if (reportConfigCache == null) {
            // 如果没有缓存直接去拉取并刷新缓存
            fetchReportConfig(reportConfigCallback)
        } else {
            // Age in milliseconds against 24 * 60 * 60 * 1_000 = 86,400,000; a cache written
            // 86,400,001 ms ago is refetched, while a fresher one is passed to the callback
            // synchronously.
            val cacheTime = System.currentTimeMillis() - reportConfigCache.cacheTime
            // 大于 24小时重新去拉取并刷新缓存
            if (cacheTime > 24 * 60 * 60 * 1_000) {
                fetchReportConfig(reportConfigCallback)
            } else {
                reportConfigCallback.onReportConfigLoaded(reportConfigCache)
            }
        }
    }

    /**
     * 3. 需要则重新拉取
     */
    private fun fetchReportConfig(reportConfigCallback: ReportConfigCallback) {
        // Sends the whole FinStoreConfig as JSON plus the device id; the request is enqueued, so
        // the callback fires later from Retrofit rather than from this call.
        StoreApiProvider.getV1Api().getReportConfig(
            gSon.toJson(finStoreConfig),
            deviceManager.deviceId
        ).enqueue(object : ApiCallback<ApiResponse<ReportConfig>> {
                override fun onResponse(
                    call: ApiCall<ApiResponse<ReportConfig>>,
                    result: ApiResponseWrapper<ApiResponse<ReportConfig>>
                ) {
                    if (result.isSuccessful) {
                        val apiResponse = result.body() as ApiResponse<ReportConfig>
                        FLog.d(TAG, "getReportConfig success")
                        // When the body carries no data, nothing is written and the callback
                        // receives whatever getReportConfigCache yields, possibly the default.
                        updateReportConfigCache(apiResponse.data)
                        reportConfigCallback.onReportConfigLoaded(getReportConfigCache())
                    } else {
                        FLog.d("RestUtil", "response is not successful:$result")
                        val error = ApiError.convert(result)
                        // Prefers the parsed errorMsg and falls back to the raw body error when it
                        // is blank.
                        val errorMsg = if (error.errorMsg.isBlank()) error.bodyError else error.errorMsg
                        FLog.e(TAG, "getReportConfig error : ${Throwable(errorMsg).localizedMessage}")
                        // Merging defaults overwrites the cached fields and refreshes cacheTime.
                        updateReportConfigCache(createDefaultReportConfig())
                        reportConfigCallback.onReportConfigLoaded(getReportConfigCache())
                    }
                }

                override fun onFailure(
                    call: ApiCall<ApiResponse<ReportConfig>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FLog.e(TAG, "getReportConfig error : ${t.localizedMessage}")
                    updateReportConfigCache(createDefaultReportConfig())
                    reportConfigCallback.onReportConfigLoaded(getReportConfigCache())
                }
            }
        )
    }

    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FLog.d(TAG, "updateReportConfigCache reportConfig : $reportConfig")
        // A null config returns early and leaves the stored cache and its cacheTime untouched.
        @Suppress("NAME_SHADOWING")
        val reportConfig = reportConfig ?: return
        val reportConfigCache = getReportConfigCache()

        // A field the server leaves null keeps its cached value, while present values are scaled.
        // For example, reportInterval 60 becomes 60000 and reportMsgSizeThreshold 5 becomes 5120.
        // cacheTime is set to now, restarting the one-day window.
        val updatedReportConfigCache = ReportConfigCache(
                reportable = reportConfig.reportable ?: reportConfigCache.reportable,
                reportCountThreshold = reportConfig.reportCountThreshold
                        ?: reportConfigCache.reportCountThreshold,
                reportInterval = reportConfig.reportInterval?.times(1_000)
                        ?: reportConfigCache.reportInterval,
                reportMsgSizeThreshold = reportConfig.reportMsgSizeThreshold?.times(1_024)
                        ?: reportConfigCache.reportMsgSizeThreshold,
                reportMsgTypes = reportConfig.reportMsgTypes?.toList()
                        ?: reportConfigCache.reportMsgTypes,
                cacheTime = System.currentTimeMillis()
        )

        val updatedReportConfigCacheString = updatedReportConfigCache.toJson()
        FLog.d(TAG, "updateReportConfigCache reportConfigCacheString : $updatedReportConfigCacheString")

        reportConfigCacheString = updatedReportConfigCacheString
    }

    companion object {
        private const val TAG = "PrivateReportConfig"
    }

}
