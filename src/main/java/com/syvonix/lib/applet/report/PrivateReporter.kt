/*
 * Batches and uploads analytics events recorded for this store's API server, and hands back the
 * report settings the server returns. The event recorder calls in through the callback methods.
 * Each time an event is stored, checkReport reads the queued events and decides, from the cached
 * report config, whether the count or the elapsed time calls for a batch upload. An event whose
 * serialized form is larger than a size threshold can be sent on its own instead. Every upload is
 * signed, posted to the main-thread handler after a random delay, and retried on failure; each
 * successful response refreshes the report config cache.
 */
package com.syvonix.lib.applet.report

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.appId
import com.syvonix.lib.applet.utils.appName
import com.syvonix.lib.applet.utils.appVersion
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PersistentValue
import java.util.concurrent.ExecutorService
import com.syvonix.lib.applet.rest.isValidResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.Executors

/**
 * Serves one FinStore: each callback first compares the event's apiUrl with this store's
 * apiServer, so several reporters can share one event recorder without touching each other's
 * events.
 */
internal class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinStore
) : EventRecorder.ReportEventCallback {

    /**
     * Stored under a key that starts with the server address, so each server keeps its own
     * timestamp; for a server "S" the key is "S_lastReportTime", and 0 is returned until a value
     * has been written.
     */
    private var lastReportTime: Long by PersistentValue(
        application,
        "${finStore.finStoreConfig.apiServer}$KEY_LAST_REPORT_TIME",
        0L
    )

    private val finStoreConfig: FinStoreConfig by lazy {
        finStore.finStoreConfig
    }

    private val deviceManager: DeviceManager by lazy {
        DeviceManager(application)
    }

    private val threadPool: ExecutorService by lazy {
        Executors.newScheduledThreadPool(1)
    }

    private val reportConfigManager: ReportConfigRepository by lazy {
        ReportConfigRepository(application, finStore)
    }

    /**
     * Passed as the content-encoding argument on every upload call: "gzip" when APM data
     * compression is enabled in the app config, otherwise an empty string.
     */
    private val contentEncoding: String =
        if (finAppConfig.isEnableApmDataCompression) {
            "gzip"
        } else {
            ""
        }

    /**
     * On first use for a server, the timestamp is set to now, so the interval check in checkReport
     * counts from creation rather than from zero.
     */
    init {
        if (lastReportTime == 0L) {
            lastReportTime = System.currentTimeMillis()
        }
    }

    /**
     * Rebuilt on every report from the application and store config; missing app id, name or
     * version become empty strings through orEmpty.
     */
    private fun buildAppInfo(): AppInfo {
        return AppInfo(
            application.appId.orEmpty(),
            application.appName.orEmpty(),
            application.appVersion.orEmpty(),
            finStoreConfig.sdkKey,
            "2.48.1",
            finStoreConfig.fingerprint
        )
    }

    @SuppressLint("HardwareIds")
    private fun buildDeviceInfo(): DeviceInfo {
        val brand = Build.BRAND
        val model = Build.MODEL
        val uuid = deviceManager.deviceId
        // Height comes first, then width, joined by '*'; a 2400 by 1080 window gives "2400*1080".
        val windowSize = "${application.windowHeight()}*${application.windowWidth()}"
        val version = Build.VERSION.RELEASE
        return DeviceInfo(
            uuid,
            "Android",
            version,
            brand,
            model,
            windowSize
        )
    }

    /**
     * The only filter applied here is the server match; the event type is not checked until
     * sendEvent.
     */
    override fun acceptsEvent(event: ReportEvent): Boolean {
        return event.apiUrl == finStoreConfig.apiServer
    }

    /**
     * The answer is delivered through the callback once the report config is available: true only
     * when the event type appears in the cached reportMsgTypes list.
     */
    override fun sendEvent(event: ReportEvent, result: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }
        reportConfigManager.checkReportConfigCache(object :
            ReportConfigRepository.ReportConfigCallback {
            override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
                val eventType = event.eventType
                val eventTypes = reportConfigCache.reportMsgTypes
                FLog.d(TAG, "onCheckEventType $eventType, $eventTypes")
                result(eventTypes.contains(eventType))
            }
        })
    }

    /**
     * Must be called before any callbacks arrive; until then the recorder does not know about this
     * reporter.
     */
    fun registerReporter() {
        eventRecorder.registerCallback(this)
    }

    /**
     * Builds and signs a one-event request up front. Once the config is loaded, it decides whether
     * that event goes out by itself and passes the decision to result.
     */
    override fun handleEvent(event: ReportEvent, result: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }

        val model = event.toEvent()
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val eventList = listOf(model)
        val record = PrivateReportRecord(
            appInfo,
            deviceInfo,
            eventList,
            System.currentTimeMillis(),
            finAppConfig.apmExtendInfo ?: emptyMap()
        )
        val exp = PrivateReportExp(deviceManager.deviceId)
        val req = PrivateReportReq(record, exp)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        reportConfigManager.checkReportConfigCache(object :
            ReportConfigRepository.ReportConfigCallback {
            override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
                // Only the single event model is measured, not the whole signed request; if its
                // JSON is 2048 bytes and reportMsgSizeThreshold is 1024, the event is sent alone
                // and result(true) is returned, and at exactly 1024 it is not.
                val reqSize = gSon.toJson(model)?.toByteArray()?.size.orZero()
                FLog.d(
                    TAG,
                    "onCheckSingleReport reqSize : $reqSize, event : $event, reportConfigCache : $reportConfigCache"
                )
                if (reqSize > reportConfigCache.reportMsgSizeThreshold) {
                    sendSingleReport(req)
                    result(true)
                } else {
                    result(false)
                }
            }
        })
    }

    /**
     * Runs on whatever thread calls it; the thread name is logged because storeEvent triggers it
     * from the recorder's side.
     */
    fun checkReport() {
        val lastTime = lastReportTime
        val currentThread = Thread.currentThread()
        FLog.d(
            TAG,
            "checkReport events lastReportTime : $lastTime   currentThread = ${currentThread.name}"
        )
        // Gets the queued events for this server, with 300 passed as the second argument; a null
        // or empty result ends the check without loading the config.
        val events = eventRecorder.queryEvents(finStoreConfig.apiServer, 300)
        val size = events?.size
        FLog.d(TAG, "checkReport events : size=$size, $events")
        if (size != null && size >= 1) {
            reportConfigManager.checkReportConfigCache(object :
                ReportConfigRepository.ReportConfigCallback {
                override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
                    FLog.d(TAG, "checkReport reportConfigCache : $reportConfigCache")
                    // A batch below reportCountThreshold waits for reportInterval. With a
                    // threshold of 50, 10 queued events, an interval of 60000 ms and a last report
                    // 20000 ms ago, nothing is sent; the same 10 events 70000 ms after the last
                    // report are sent. Reaching 50 events sends at once.
                    if (size < reportConfigCache.reportCountThreshold) {
                        FLog.d(TAG, "checkReport lastReportTime : $lastReportTime")
                        if (lastReportTime > 0) {
                            val interval = System.currentTimeMillis() - lastReportTime
                            FLog.d(TAG, "checkReport interval : $interval")
                            if (interval < reportConfigCache.reportInterval) {
                                FLog.d(
                                    TAG,
                                    "checkReport interval : ${interval}, ${reportConfigCache.reportInterval}"
                                )
                                return
                            }
                        }
                    }
                    // All queried events go into one record; the original ReportEvent list is kept
                    // alongside so sendReport can hand it back to the recorder.
                    val eventList = events.map {
                        it.toEvent()
                    }
                    buildAndReport(events, eventList)
                }
            })
        }
    }

    /**
     * Each stored event for this server triggers a full checkReport, so the count and interval
     * rules are re-evaluated on every insert.
     */
    override fun storeEvent(event: ReportEvent) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            return
        }
        checkReport()
    }

    /**
     * Wraps the converted events with freshly built app and device info, the current time and the
     * app's APM extend info (an empty map when none is configured).
     */
    private fun buildAndReport(
        originEvents: List<ReportEvent>,
        eventList: List<Event<Any>>
    ) {
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val record = PrivateReportRecord(
            appInfo,
            deviceInfo,
            eventList,
            System.currentTimeMillis(),
            finAppConfig.apmExtendInfo ?: emptyMap()
        )
        reportRecord(originEvents, record)
    }

    /**
     * Signs the request with the store's secret and crypt type before it is handed to sendReport;
     * the device id also goes into the PrivateReportExp part.
     */
    @SuppressLint("CheckResult")
    private fun reportRecord(originEvents: List<ReportEvent>, record: PrivateReportRecord) {
        FLog.d(TAG, "report : $record")
        val exp = PrivateReportExp(deviceManager.deviceId)
        val req = PrivateReportReq(record, exp)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        sendReport(originEvents, req)
    }

    /**
     * Updates the timestamp and passes the batch to eventRecorder.saveEvents before the config
     * check and the network call, so both happen even when the config turns out not to be
     * reportable.
     */
    @SuppressLint("StaticFieldLeak")
    private fun sendReport(
        originEvents: List<ReportEvent>,
        req: PrivateReportReq
    ) {
        // Set at the start of the attempt, not on success, so the next interval check in
        // checkReport counts from this attempt whatever its outcome.
        lastReportTime = System.currentTimeMillis()
        eventRecorder.saveEvents(finStoreConfig.apiServer, originEvents)
        val finishRunnable = Runnable {
            FLog.d(TAG, "report lastReportTime : $lastReportTime")
        }
        // A local captured by the nested function and its runnables, so every retry reads and
        // updates the same counter.
        var retryTimes = 0

        // Each call schedules a single upload attempt; failure paths post rRunnable, which may
        // call this function again and so chain further attempts.
        fun reportDelayTask() {
            val rRunnable = Runnable {
                // Up to three retries, four attempts in all. retryTimes goes up after the next
                // attempt has been scheduled, but that attempt waits at least the random delay
                // before it reads the counter. After the third retry fails, finishRunnable runs
                // instead.
                if (retryTimes < 3) {
                    FLog.d(TAG, "report onRetry")
                    req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    reportDelayTask()
                    retryTimes++
                } else {
                    finishRunnable.run()
                }
            }

            val tRunnable = Runnable {
                FLog.d(TAG, "server : ${finStoreConfig.apiServer}\r\nreq : ${req.toString()}")
                StoreApiProvider.getV1Api()
                    .reportPrivate(gSon.toJson(finStoreConfig), req, contentEncoding)
                    .enqueue(object : Callback<ApiResponse<ReportConfig>> {
                        override fun onFailure(
                            call: Call<ApiResponse<ReportConfig>>,
                            t: Throwable
                        ) {
                            FLog.d("RestUtil", "request onFailure:$t")
                            FLog.e(TAG, "report error : $t")
                            // Network failures wait 30 seconds before the retry decision; each
                            // retry then adds its own random 0 to 10 second send delay.
                            MainThreadHandler.get().postDelayed(rRunnable, 30000L)
                        }

                        override fun onResponse(
                            call: Call<ApiResponse<ReportConfig>>,
                            response: Response<ApiResponse<ReportConfig>>
                        ) {
                            if (response.isValidResponse()) {
                                // The body is cast to allow a null data field, and
                                // updateReportConfigCache receives it as is, so the cache update
                                // must cope with a missing config.
                                val body = response.body() as ApiResponse<ReportConfig?>
                                FLog.d(TAG, "report success")
                                reportConfigManager.updateReportConfigCache(body.data)
                                finishRunnable.run()
                                return
                            }
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val errorMsg = apiError.errorMsg
                            // Uses the parsed error message when it has text, otherwise falls back
                            // to the raw body error, so the log always shows something from the
                            // response.
                            val message = if (errorMsg.isBlank()) {
                                apiError.bodyError
                            } else {
                                errorMsg
                            }
                            FLog.e(TAG, "report error : ${Throwable(message)}")
                            MainThreadHandler.get().postDelayed(rRunnable, 30000L)
                        }
                    })
            }

            // Random delay of 0..10 s (inclusive) before sending
            val delayTime = (0L..10 * 1000L).random()
            FLog.d(TAG, "report delay : $delayTime")
            // The random delay spreads uploads from many devices over time; the upload itself is
            // started from the main-thread handler, while Retrofit's enqueue runs the request
            // asynchronously.
            MainThreadHandler.get().postDelayed(tRunnable, delayTime)
        }

        reportConfigManager.checkReportConfigCache(object :
            ReportConfigRepository.ReportConfigCallback {
            override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
                // When the cached config marks reporting as off, no attempt is scheduled.
                if (reportConfigCache.reportable) {
                    reportDelayTask()
                }
            }
        })
    }

    /**
     * Same signing, delay and retry pattern as sendReport, but it does not touch lastReportTime,
     * saves no events and runs no finish step, so a single-event upload does not reset the batch
     * interval.
     */
    @SuppressLint("StaticFieldLeak")
    private fun sendSingleReport(
        req: PrivateReportReq
    ) {
        var retryTimes = 0

        fun singleReportTask() {
            val rRunnable = Runnable {
                // Up to three retries after the first attempt; when they are used up, the runnable
                // does nothing and the request is dropped.
                if (retryTimes < 3) {
                    FLog.d(TAG, "singleReport onRetry")
                    req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    singleReportTask()
                    retryTimes++
                }
            }

            val tRunnable = Runnable {
                StoreApiProvider.getV1Api()
                    .reportPrivate(gSon.toJson(finStoreConfig), req, contentEncoding)
                    .enqueue(object : Callback<ApiResponse<ReportConfig>> {
                        override fun onFailure(
                            call: Call<ApiResponse<ReportConfig>>,
                            t: Throwable
                        ) {
                            FLog.d("RestUtil", "request onFailure:$t")
                            FLog.e(TAG, "singleReport error : $t")
                            MainThreadHandler.get().postDelayed(rRunnable, 30000L)
                        }

                        override fun onResponse(
                            call: Call<ApiResponse<ReportConfig>>,
                            response: Response<ApiResponse<ReportConfig>>
                        ) {
                            if (response.isValidResponse()) {
                                val body = response.body() as ApiResponse<ReportConfig?>
                                FLog.d(TAG, "singleReport success $req")
                                // A successful single upload also refreshes the report config
                                // cache, so thresholds can change between events.
                                reportConfigManager.updateReportConfigCache(body.data)
                                return
                            }
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val errorMsg = apiError.errorMsg
                            val message = if (errorMsg.isBlank()) {
                                apiError.bodyError
                            } else {
                                errorMsg
                            }
                            FLog.e(TAG, "singleReport error : ${Throwable(message)}")
                            MainThreadHandler.get().postDelayed(rRunnable, 30000L)
                        }
                    })
            }

            // Random delay of 0..10 s (inclusive) before sending
            val delayTime = (0L..10 * 1000L).random()
            FLog.d(TAG, "singleReport delay : $delayTime")
            MainThreadHandler.get().postDelayed(tRunnable, delayTime)
        }

        reportConfigManager.checkReportConfigCache(object :
            ReportConfigRepository.ReportConfigCallback {
            override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
                if (reportConfigCache.reportable) {
                    singleReportTask()
                }
            }
        })
    }

    /**
     * TAG labels this class's log lines; KEY_LAST_REPORT_TIME is the suffix added to the server
     * address to form the persisted timestamp key.
     */
    companion object {
        private const val TAG = "PrivateReporter"
        private const val KEY_LAST_REPORT_TIME = "_lastReportTime"
    }
}
