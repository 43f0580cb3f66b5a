/*
 * Sends one app and device report at most once per interval, with the last send time persisted
 * between runs. scheduleReport waits a random few seconds, then for the main queue to go idle,
 * then builds and uploads off the main thread. The upload decodes a prefixed Base64 base URL and
 * signs the request with nonce, timestamp and two SM digests from SdkCoreHolder, and
 * ReportCallback handles the response.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.os.Build
import android.os.Looper
import android.util.Base64
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PersistentValue
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.syvonix.lib.applet.utils.appId
import com.syvonix.lib.applet.utils.appName
import com.syvonix.lib.applet.utils.appVersion
import java.util.Locale
import java.util.UUID

/**
 * 通用功能性上报
 */
class CommonReporter(private val application: Application) {

    companion object {
        // 每周上报一次
        private const val MIN_REPORT_INTERVAL = 1000L * 60 * 60 * 24 * 7
    }

    private val deviceManager by lazy { DeviceManager(application) }

    /**
     * Persisted under "lastCommonReportTime"; 0 means no report has been sent yet, so the interval
     * check is skipped.
     */
    private var lastReportTime by PersistentValue(application, "lastCommonReportTime", 0L)

    private val mediaTypeJson by lazy { MediaType.parse("application/json; charset=utf-8") }

    /**
     * 调度上报时机
     */
    fun scheduleReport() {
        if (lastReportTime > 0L && System.currentTimeMillis() - lastReportTime < MIN_REPORT_INTERVAL) {
            // 小于一周， 不上报
            return
        }
        // Random whole seconds from 2 to 10 inclusive, multiplied by 1000 for postDelayed.
        val delay = (2..10).random()
        MainThreadHandler.get().postDelayed({
            // Returning false removes the idle handler after its first run, so each schedule
            // uploads at most once.
            Looper.myQueue().addIdleHandler {
                runAsync {
                    buildReportRecord().run {
                        uploadRecord(this)
                    }
                }
                false
            }
        }, delay * 1000L)
    }

    private fun buildReportRecord(): CommonReportRecord {
        val appInfo = CommonAppInfo(
            application.appId.orEmpty(),
            application.appName.orEmpty(),
            application.appVersion.orEmpty(),
            "2.48.1"
        )
        val deviceInfo = DeviceInfo(
            deviceManager.getDeviceId(),
            "Android",
            Build.VERSION.RELEASE,
            Build.BRAND,
            Build.MODEL,
            "${application.windowHeight()}*${application.windowWidth()}"
        )
        return CommonReportRecord(appInfo, deviceInfo, System.currentTimeMillis())
    }

    private fun uploadRecord(record: CommonReportRecord) {
        val collectUrl = decodeBase64Text(
            "[Obfu]->aHR0cHM6Ly9hcG0uZmluY2xpcC5jb20="
        ) ?: return
        val signature = run {
            val json = gSon.toJson(record)
            val manager = SdkCoreHolder.instance
            // The uppercased digest of the JSON body is folded into the signed content as apiKey
            // but is not itself sent in the URL.
            val sigKey = manager.messageDigestBySM(json).toUpperCase(Locale.getDefault())
            val nonce = UUID.randomUUID().toString()
            val timestamp = System.currentTimeMillis()
            val sigContent = "nonce=$nonce&timestamp=$timestamp&apiKey=$sigKey"
            // The signature is the uppercased digest of the nonce, timestamp and body-digest
            // string; nonce and timestamp are sent alongside so both sides can build the same
            // string.
            val signature = manager.messageDigestBySM(sigContent).toUpperCase(Locale.getDefault())
            val signatureUrl = "$collectUrl/api/v1/teamwork/data/common/collect" +
                    "?nonce=$nonce&timestamp=$timestamp&sign=$signature"
            Request.Builder()
                .url(signatureUrl)
                .post(RequestBody.create(mediaTypeJson, gSon.toJson(record)))
                .build()
        }
        // Recorded before the request is enqueued, so a failed upload still waits the full
        // interval before the next attempt.
        lastReportTime = System.currentTimeMillis()
        FinHttpManager.instance.getOkhttpClient().newCall(signature).enqueue(ReportCallback())
    }

    private fun decodeBase64Text(text: String): String? {
        if (!text.startsWith("[Obfu]->")) {
            return null
        }
        // Strips the prefix, Base64-decodes the rest with default flags and reads the bytes as
        // UTF-8.
        return Base64.decode(text.replace("[Obfu]->", ""), Base64.DEFAULT).toString(Charsets.UTF_8)
    }
}
