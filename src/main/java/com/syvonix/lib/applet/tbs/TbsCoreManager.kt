/*
 * Initializes the Tbs/X5 web core through QbSdk and reports the outcome to every caller that
 * registered while one initialization was running. initTbs returns early when the config disables
 * Tbs or a core is already installed. Otherwise it takes one of two paths: the SDK's own download
 * and install through initX5Environment, or initLocalTbsCore, which downloads a core file over
 * OkHttp, caches its ETag and installs a copy of it. Both paths can end in pollCheckTbsInstall,
 * which checks the core version once a second. The callback list and the initializing flag live in
 * the companion, are locked on it, and are shared by all instances; TbsCallbackDispatcher fans
 * events out to that list.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.utils.TbsLog
import com.tencent.smtt.utils.TbsLogClient
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Holds only the context and an OkHttp client per instance, so several managers still share one
 * registration list and one in-progress flag.
 */
class TbsCoreManager(private val context: Context) {

    companion object {
        /**
         * Callbacks from every initTbs call that got past the disabled check; it is emptied only
         * by the dispatcher's onViewInitFinished or onTbsDisabled, so each registered callback
         * gets at most one final result.
         */
        private val callbacks by lazy { CopyOnWriteArrayList<TbsInitCallback>() }

        /**
         * Set by the first initTbs that reaches the lock and cleared by a final dispatcher event;
         * it is read and written only while holding the companion's lock.
         */
        private var initializing: Boolean = false
    }

    /**
     * onViewInitFinished is the final result on every path in this class, while the download and
     * install methods are progress events that may arrive before it or not at all.
     */
    interface TbsInitCallback {
        fun onTbsDisabled()
        fun onViewInitFinished(success: Boolean)
        fun onDownloadProgress(progress: Int)
        fun onDownloadFinished(success: Boolean)
        fun onInstallFinished()
    }

    /**
     * A call made while another initialization is running only adds its callback and returns, so
     * it receives the running attempt's events. When Tbs is disabled, only the passed callback is
     * told, directly; it is not added to the list and the flag is not touched.
     */
    fun initTbs(finAppConfig: FinAppConfig, callback: TbsInitCallback? = null) {
        if (finAppConfig.isDisableTbs) {
            FLog.d("Tbs", "Tbs is disabled")
            callback?.onTbsDisabled()
            return
        }

        // Checking and setting the flag in one locked block lets only one caller run the setup
        // below at a time.
        synchronized(TbsCoreManager) {
            if (callback != null) {
                callbacks.add(callback)
            }
            if (initializing) {
                FLog.d("Tbs", "Tbs is initializing")
                return
            } else {
                initializing = true
            }
        }
        // The dispatcher keeps no state of its own; every event it gets is forwarded to whatever
        // is in the shared list at that moment.
        val cb = TbsCallbackDispatcher()

        // 禁止 tbs 访问敏感 API
        QbSdk.disableSensitiveApi()

        // 接管 Tbs TbsLog.e() TbsLog.i()
        TbsLog.setTbsLogClient(TbsLogClient(context))

        // 检查TBS内核是否已经下载好了
        val tbsVersion = QbSdk.getTbsVersion(context)
        FLog.d("Tbs", "tbsVersion: $tbsVersion")
        // A positive version means a core is already installed, so success is reported at once;
        // this also clears the initializing flag.
        if (tbsVersion > 0) {
            cb.onViewInitFinished(true)
            return
        }

        // The local path handles its own download, install and polling and never touches the SDK
        // listener set below.
        if (finAppConfig.isUseLocalTbsCore) {
            initLocalTbsCore(finAppConfig, cb)
            return
        }

        val canLoadX5 = QbSdk.canLoadX5(context)
        FLog.d("Tbs", "Tbs canLoadX5: $canLoadX5")

        // When the SDK reports it cannot load X5, its state is reset before the environment is
        // initialized again, and the result is only logged.
        if (!canLoadX5) {
            QbSdk.reset(context)
            FLog.d("Tbs", "Tbs reset canLoadX5: ${QbSdk.canLoadX5(context)}")
        }
        // 允许X5在非WIFI下载
        QbSdk.setDownloadWithoutWifi(true)

        // Install state 200 is forwarded as onInstallFinished and any other install state is
        // ignored; download state 100 counts as success and every other state is reported as a
        // failed download.
        QbSdk.setTbsListener(object : TbsListener {
            override fun onInstallFinish(stateCode: Int) {
                FLog.d("Tbs", "Tbs onInstallFinish : $stateCode")
                if (stateCode == 200) {
                    cb.onInstallFinished()
                }
            }

            override fun onDownloadProgress(progress: Int) {
                FLog.d("Tbs", "Tbs onDownloadProgress : $progress")
                cb.onDownloadProgress(progress)
            }

            override fun onDownloadFinish(stateCode: Int) {
                FLog.d("Tbs", "Tbs onDownloadFinish : $stateCode")
                cb.onDownloadFinished(stateCode == 100)
            }
        })
        // A non-X5 result is not reported as failure; polling then gives a core that the SDK is
        // still downloading about a minute to appear.
        QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
                FLog.d("Tbs", "onCoreInitFinished")
            }

            override fun onViewInitFinished(isX5Core: Boolean) {
                FLog.d("Tbs", "onViewInitFinished isX5Core: $isX5Core")
                if (isX5Core) {
                    cb.onViewInitFinished(true)
                } else {
                    pollCheckTbsInstall(cb, false)
                }
            }
        })
    }

    /**
     * Picks the core file by ABI: base URL "X" becomes "Xarm64-v8a_release.tbs" on arm64-v8a, and
     * every other ABI, x86 included, gets "Xarmeabi_release.tbs".
     */
    private fun initLocalTbsCore(finAppConfig: FinAppConfig, callback: TbsInitCallback?) {
        FLog.d("Tbs", "initLocalTbsCore")
        val cpu = Build.CPU_ABI
        val url = "${finAppConfig.tbsCoreUrl}${when (cpu) {
            "arm64-v8a" -> "arm64-v8a"
            else -> "armeabi"
        }}_release.tbs"
        val tbsDir = StorageUtil.getTbsDir(context)
        val tbsApk = File(tbsDir, "tbs_core_release.apk")
        val tbsDownloadCache = StorageUtil.getTbsDownloadInfoFile(context)
        // Installs from a fresh copy of the downloaded file, so the cached file stays usable for
        // the ETag check on later runs; a failed copy or install call reports
        // onViewInitFinished(false).
        fun install() {
            FLog.d("Tbs", "initLocalTbsCore install")
            // 将下载好的apk文件另存为一份再安装
            val tbsInstallApk = File(tbsDir, "tbs_core_install.apk")
            try {
                tbsInstallApk.delete()
                tbsApk.copyTo(tbsInstallApk, true)
                installLocalTbsCore(tbsInstallApk, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.onViewInitFinished(false)
            }
        }

        // Deletes the cached file and its info first, so a failed download never leaves an old
        // file paired with old cache info; data is written to the .tmp file and renamed only after
        // the whole body has been read.
        fun download() {
            FLog.d("Tbs", "initLocalTbsCore download")
            tbsApk.delete()
            tbsDownloadCache.delete()
            val tempFile = File(tbsDir, "tbs_core_release.apk.tmp")
            // Creating the temp file here may fail and is only logged; onResponse creates it again
            // if it is missing.
            if (!tempFile.exists() || !tempFile.isFile) {
                try {
                    val isSuccess = tempFile.createNewFile()
                    FLog.d("Tbs", "initLocalTbsCore download tempFile isSuccess:$isSuccess exists:${tempFile.exists()}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The request runs on an OkHttp thread, so the callbacks and the later install are
            // called from that thread and not from the caller's.
            okHttpClient.newCall(Request.Builder().url(url).build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        FLog.e("Tbs", "initLocalTbsCore download failed: ${e.message}")
                        tempFile.delete()
                        callback?.onDownloadFinished(false)
                        callback?.onViewInitFinished(false)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val code = response.code()
                        FLog.d("Tbs", "initLocalTbsCore download code: $code")
                        if (code == HttpURLConnection.HTTP_OK) {
                            var inputStream: InputStream? = null
                            var bufferedOutputStream: BufferedOutputStream? = null
                            try {
                                // A missing body throws here, and the catch below treats that like
                                // any other failed download.
                                val body = response.body()!!
                                val totalSize = body.contentLength()
                                inputStream = body.byteStream()
                                val exists = tempFile.exists()
                                FLog.d("Tbs", "initLocalTbsCore download tempFile exists = $exists")
                                if (!exists) {
                                    tempFile.parentFile?.mkdirs()
                                    tempFile.createNewFile()
                                    FLog.d("Tbs", "initLocalTbsCore download tempFile exists = ${tempFile.exists()}")
                                }
                                bufferedOutputStream = BufferedOutputStream(FileOutputStream(tempFile))
                                var totalRead = 0
                                var lastProgress = -1
                                val buffer = ByteArray(8192)
                                var read: Int
                                while (inputStream.read(buffer).also { read = it } != -1) {
                                    bufferedOutputStream.write(buffer, 0, read)
                                    totalRead += read
                                    // With totalSize 200000 and totalRead 50000 this gives 25;
                                    // when the length is unknown (-1) the value is meaningless,
                                    // but the guard then skips reporting, and each percentage is
                                    // sent only once.
                                    val progress = (1f * totalRead / totalSize * 100).toInt()
                                    if (totalSize > 0 && progress != lastProgress) {
                                        FLog.d("Tbs", "initLocalTbsCore Tbs onDownloadProgress : $progress")
                                        callback?.onDownloadProgress(progress)
                                        lastProgress = progress
                                    }
                                }
                                bufferedOutputStream.flush()
                                tempFile.renameTo(tbsApk)
                                callback?.onDownloadFinished(true)
                                // The URL and ETag are saved as JSON so the next start can check
                                // the cached file against the server with a HEAD request instead
                                // of downloading it again.
                                val eTag = response.header("Etag")
                                FLog.d("Tbs", "initLocalTbsCore download eTag: $eTag")
                                val tbsDownloadInfo = TbsDownloadInfo(url, eTag)
                                if (tbsDownloadCache.exists()) {
                                    if (!tbsDownloadCache.isFile) {
                                        tbsDownloadCache.createNewFile()
                                    }
                                } else {
                                    tbsDownloadCache.createNewFile()
                                }
                                tbsDownloadCache.writeText(gSon.toJson(tbsDownloadInfo))
                                FLog.d("Tbs", "initLocalTbsCore download success")
                                // Install runs only after the cache info is written, so a cached
                                // file on disk always has info that matches it.
                                install()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                tempFile.delete()
                                tbsApk.delete()
                                tbsDownloadCache.delete()
                                callback?.onDownloadFinished(false)
                                callback?.onViewInitFinished(false)
                            } finally {
                                // Closing the body stream also releases the response.
                                IOUtils.closeQuietly(inputStream, bufferedOutputStream)
                            }
                        } else {
                            // A non-200 response is closed without reading it, and reported as
                            // both a failed download and a failed init.
                            response.close()
                            tempFile.delete()
                            callback?.onDownloadFinished(false)
                            callback?.onViewInitFinished(false)
                        }
                    }
                })
        }

        // Only a 200 response with a different ETag, a missing one included, starts a new
        // download; a network error or any other status falls back to installing the file already
        // cached.
        fun checkDownload(tbsDownloadInfo: TbsDownloadInfo) {
            FLog.d("Tbs", "initLocalTbsCore checkDownload")
            okHttpClient.newCall(Request.Builder().url(url).method("HEAD", null).build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        FLog.e("Tbs", "initLocalTbsCore checkDownload failed: ${e.message}")
                        install()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val code = response.code()
                        FLog.d("Tbs", "initLocalTbsCore checkDownload code: $code")
                        if (code == HttpURLConnection.HTTP_OK) {
                            val eTag = response.header("Etag")
                            FLog.d("Tbs", "initLocalTbsCore checkDownload eTag: $eTag")
                            if (eTag == tbsDownloadInfo.etag) {
                                install()
                            } else {
                                // 服务器上的 apk 文件和已缓存的版本不一致
                                download()
                            }
                        } else {
                            install()
                        }
                    }
                })
        }

        // 如果遇到异常，直接重下
        var tbsDownloadInfo: TbsDownloadInfo? = null
        if (tbsApk.exists() && tbsApk.length() > 0L && tbsDownloadCache != null && tbsDownloadCache.exists()) {
            val cache = tbsDownloadCache.readText()
            if (cache.isNotBlank()) {
                try {
                    tbsDownloadInfo = gSon.fromJson(cache, TbsDownloadInfo::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                FLog.d("Tbs", "initLocalTbsCore cache: $tbsDownloadInfo")
                // A different URL, for example after an ABI or base URL change, or a blank ETag
                // makes the cached file unusable, so it is downloaded again.
                if (tbsDownloadInfo != null && tbsDownloadInfo.url == url && !tbsDownloadInfo.etag.isNullOrBlank()) {
                    checkDownload(tbsDownloadInfo)
                    return
                }
            }
        }
        download()
    }

    /**
     * Runs the install off the calling thread; the environment callback ignores its result, and
     * success or failure comes only from polling with isLocalTbsCore true.
     */
    private fun installLocalTbsCore(
        localCoreFile: File,
        cb: TbsInitCallback?
    ) {
        FLog.d("Tbs", "installLocalTbsCore start")
        runAsync {
            try {
                QbSdk.installLocalTbsCore(context, 1, localCoreFile.absolutePath)
                QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
                    override fun onCoreInitFinished() {
                    }

                    override fun onViewInitFinished(isX5Core: Boolean) {
                        // 安装结果由 pollCheckTbsInstall 轮询检查
                    }
                })
                pollCheckTbsInstall(cb, true)
            } catch (e: Exception) {
                FLog.d("Tbs", "installLocalTbsCore：$e")
                cb?.onViewInitFinished(false)
            }
        }
    }

    /**
     * Created on first download or HEAD request and reused for both; each limit is set to 100
     * seconds because the core file is large.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The first check runs at once and then every 1000 ms, so the 60th and last check comes about
     * 59 seconds in; success is a positive core version, and either outcome cancels the timer.
     * pollCount is changed only on the timer thread.
     */
    private fun pollCheckTbsInstall(cb: TbsInitCallback?, isLocalTbsCore: Boolean) {
        try {
            val timer = Timer()
            var pollCount = 0
            timer.schedule(object : TimerTask() {
                override fun run() {
                    pollCount++
                    val tbsVersion = QbSdk.getTbsVersion(context)
                    FLog.d(
                        "Tbs",
                        "isLocalTbsCore=$isLocalTbsCore  pollCheckTbsInstall version: $tbsVersion"
                    )
                    if (tbsVersion > 0) {
                        FLog.d("Tbs", "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall success")
                        cb?.onViewInitFinished(true)
                        timer.cancel()
                    } else if (pollCount >= 60) {
                        cb?.onViewInitFinished(false)
                        timer.cancel()
                    }
                }
            }, 0, 1000)
        } catch (e: Exception) {
            FLog.d("Tbs", "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall：$e")
            cb?.onViewInitFinished(false)
        }
    }

    /**
     * Final events take a copy of the list and clear it and the flag under the lock, then call the
     * listeners outside the lock, so listener code never runs while the lock is held. A listener
     * that calls initTbs from there starts a new round.
     */
    class TbsCallbackDispatcher : TbsInitCallback {

        override fun onViewInitFinished(success: Boolean) {
            val callbacks: List<TbsInitCallback>
            synchronized(TbsCoreManager) {
                callbacks = TbsCoreManager.callbacks.toList()
                TbsCoreManager.callbacks.clear()
                initializing = false
            }
            callbacks.forEach {
                it.onViewInitFinished(success)
            }
        }

        override fun onTbsDisabled() {
            val callbacks: List<TbsInitCallback>
            synchronized(TbsCoreManager) {
                callbacks = TbsCoreManager.callbacks.toList()
                TbsCoreManager.callbacks.clear()
                initializing = false
            }
            callbacks.forEach {
                it.onTbsDisabled()
            }
        }

        /**
         * Progress events copy the list without clearing it, so the same callbacks still get the
         * final result later.
         */
        override fun onInstallFinished() {
            val callbacks: List<TbsInitCallback>
            synchronized(TbsCoreManager) {
                callbacks = TbsCoreManager.callbacks.toList()
            }
            callbacks.forEach {
                it.onInstallFinished()
            }
        }

        override fun onDownloadProgress(progress: Int) {
            val callbacks: List<TbsInitCallback>
            synchronized(TbsCoreManager) {
                callbacks = TbsCoreManager.callbacks.toList()
            }
            callbacks.forEach {
                it.onDownloadProgress(progress)
            }
        }

        override fun onDownloadFinished(success: Boolean) {
            val callbacks: List<TbsInitCallback>
            synchronized(TbsCoreManager) {
                callbacks = TbsCoreManager.callbacks.toList()
            }
            callbacks.forEach {
                it.onDownloadFinished(success)
            }
        }

    }
}
