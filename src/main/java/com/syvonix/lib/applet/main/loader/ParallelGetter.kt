/*
 * Loads an applet in stages: it fetches the applet info first, then gets the framework info and
 * the applet package on a cached thread pool, and reports one combined result on the main thread.
 * The builder-style setters must run before start. The info and download tasks are required; the
 * framework task and a preset FrameworkInfo are optional. The framework and download tasks each
 * get the shared CountDownLatch and are expected to count it down themselves. The outer worker
 * thread blocks on that latch before it decides which listener method to call.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class ParallelGetter(host: Host) {

    companion object {
        private const val TAG = "ParallelGetter"
    }

    private val activity = host.activity
    /**
     * A cached pool starts new threads as needed, so the nested submissions can run while the
     * outer worker thread blocks on a latch.
     */
    private val executor = Executors.newCachedThreadPool()

    private var appletInfoTask: AppletInfoTask<FinApplet, ApiError>? = null
    private var frameworkTask: FrameworkGetter<FinApplet>? = null
    private var downloadTask: AppletDownloadTask? = null
    /**
     * Used only when no framework fetch runs (no framework task, or an offline web applet).
     */
    private var frameworkInfo: FrameworkInfo? = null

    private fun createFrameworkError(): ApiError {
        val error = activity.getString(R.string.fin_applet_framework_info_failed)
        return ApiError.withError(error, 12004)
    }

    private fun createDownloadError(): ApiError {
        val displayError = activity.getString(R.string.fin_applet_error_code_download_applet_file_failed)
        val parsedDisplayError = displayError.replaceAppletText(FinAppEnv.finAppConfig.appletText)
        return ApiError.withError(parsedDisplayError, 12024)
    }

    fun setAppletInfoTask(task: AppletInfoTask<FinApplet, ApiError>): ParallelGetter {
        this.appletInfoTask = task
        return this
    }

    fun setFrameworkTask(task: FrameworkGetter<FinApplet>): ParallelGetter {
        this.frameworkTask = task
        return this
    }

    fun setDownloadTask(task: AppletDownloadTask): ParallelGetter {
        this.downloadTask = task
        return this
    }

    fun setFrameworkInfo(frameworkInfo: FrameworkInfo): ParallelGetter {
        this.frameworkInfo = frameworkInfo
        return this
    }

    /**
     * If the info task fails, the failure is only logged and no listener method is called.
     */
    fun start(listener: ParallelGetListener) {
        if (appletInfoTask == null || downloadTask == null) {
            throw IllegalStateException("You must call setGetAppletInfoAsyncTask and setDownloadAppletTask before start")
        }
        FLog.d(TAG, "getAppletInfoAsyncTask before execute")

        executor.execute {
            FLog.d(TAG, "getAppletInfoAsyncTask execute")
            appletInfoTask!!.execute({ applet ->
                FLog.d(TAG, "getAppletInfoAsyncTask execute success")

                // Offline web applets never fetch framework info.
                val needGetFramework = frameworkTask != null && !applet.isOfflineWeb
                // One count per task that runs: framework plus download gives 2, download alone
                // gives 1. The callbacks do not count this latch down; the tasks do.
                val latch = CountDownLatch(if (needGetFramework) 2 else 1)
                // These are written on pool threads and read only after latch.await, which orders
                // the writes before the reads.
                var frameworkInfoGetResult: LoadResult<FrameworkInfo, ApiError>? = null
                var appletStatsGetResult: LoadResult<AppletStats, ApiError>? = null

                if (needGetFramework) {
                    FLog.d(TAG, "getFrameworkTask before execute")
                    // Without packages but with a framework package url, the download has to wait for the framework result
                    val frameworkLatch = if (applet.packages.isNullOrEmpty() && applet.ftpkgUrl.isNotEmpty()) {
                        CountDownLatch(1)
                    } else {
                        null
                    }
                    // The callbacks count down only frameworkLatch, so the shared latch still
                    // depends on the framework task itself.
                    executor.execute {
                        val loader = object : FrameworkCallback {
                            override fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>) {
                                // Keeps only the value, so an error carried alongside a success is
                                // dropped.
                                frameworkInfoGetResult = LoadResult(result.value, null)
                                frameworkLatch?.countDown()
                            }

                            override fun onFailure(result: LoadResult<FrameworkInfo, ApiError>) {
                                frameworkInfoGetResult = LoadResult(null, result.error)
                                frameworkLatch?.countDown()
                                FLog.d(TAG, "getFrameworkTask execute result $frameworkInfoGetResult")
                            }
                        }
                        try {
                            frameworkTask?.run(applet, loader, latch)
                        } catch (t: Throwable) {
                            val error = ApiError.withError(
                                activity.getString(R.string.fin_applet_error_code_get_framework_info_task_error),
                                13029
                            )
                            frameworkInfoGetResult = LoadResult(null, error)
                            latch.countDown()
                            frameworkLatch?.countDown()
                            FLog.d(TAG, "getFrameworkTask execute Throwable $t $frameworkInfoGetResult")
                        }
                    }
                    if (frameworkLatch != null) {
                        frameworkLatch.await()
                    }
                } else {
                    // Local copy so the nullable property can be smart-cast.
                    val frameworkInfo = frameworkInfo
                    if (frameworkInfo != null) {
                        frameworkInfoGetResult = LoadResult(frameworkInfo, null)
                    }
                }

                FLog.d(TAG, "downloadAppletTask before execute")
                // Without frameworkLatch, this can start while the framework fetch is still
                // running.
                executor.execute {
                    val callback = object : AppletDownloadCallback {
                        override fun onResult(result: LoadResult<AppletStats, ApiError>) {
                            appletStatsGetResult = result
                        }
                    }
                    try {
                        // Offline web applets get a placeholder version of "0.0.0". Otherwise the
                        // value is null if the framework fetch failed or has not finished yet.
                        val frameworkInfo = if (applet.isOfflineWeb) {
                            FrameworkInfo(version = "0.0.0")
                        } else {
                            frameworkInfoGetResult?.value
                        }
                        applet.frameworkInfo = frameworkInfo
                        downloadTask!!.run(applet, callback, latch)
                        FLog.d(TAG, "downloadAppletTask execute result $appletStatsGetResult")
                    } catch (t: Throwable) {
                        appletStatsGetResult = LoadResult(
                            null,
                            ApiError.withError(
                                activity.getString(R.string.fin_applet_error_code_download_applet_task_error)
                                    .orDefault(),
                                13030
                            )
                        )
                        FLog.d(TAG, "downloadAppletTask execute Throwable $t $appletStatsGetResult")
                        // Counted down here because the download task may have thrown before doing
                        // it.
                        latch.countDown()
                    }
                }
                latch.await()
                FLog.d(TAG, "await $frameworkInfoGetResult, $appletStatsGetResult")
                // Example: download ok and framework failed gives onFrameworkFailure. Framework ok
                // or offline web, with the download failed, gives onAppletFailure with the
                // download error. When both fail, onAppletFailure gets the framework error.
                MainThreadHandler.post {
                    val canApply =
                        (applet.isOfflineWeb || frameworkInfoGetResult?.hasValue() == true) && appletStatsGetResult?.hasValue() == true
                    if (canApply) {
                        listener.onSuccess(
                            applet,
                            frameworkInfoGetResult?.value,
                            appletStatsGetResult!!.value!!
                        )
                    } else if (appletStatsGetResult?.hasValue() == true) {
                        listener.onFrameworkFailure(frameworkInfoGetResult?.error ?: createFrameworkError())
                    } else if (applet.isOfflineWeb || frameworkInfoGetResult?.hasValue() == true) {
                        listener.onAppletFailure(appletStatsGetResult?.error ?: createDownloadError())
                    } else {
                        listener.onAppletFailure(frameworkInfoGetResult?.error ?: createFrameworkError())
                    }
                }
            }, { e ->
                FLog.d(TAG, "getAppletInfoAsyncTask fail: ${e.errorMsg}")
            })
        }
    }

    /**
     * Implementations report through exactly one of the two lambdas; start only proceeds on
     * onSuccess.
     */
    abstract class AppletInfoTask<R, E> {

        abstract fun execute(onSuccess: (R) -> Unit, onFailure: (E) -> Unit)
    }

    /**
     * run only forwards to fetch, so each implementation decides how to report through
     * frameworkCallback and when to count down cd.
     */
    abstract class FrameworkGetter<P> {

        fun run(
            appletInfo: P,
            frameworkCallback: FrameworkCallback,
            cd: CountDownLatch
        ) {
            fetch(appletInfo, frameworkCallback, cd)
        }

        abstract fun fetch(
            appletInfo: P,
            frameworkCallback: FrameworkCallback,
            cd: CountDownLatch
        )
    }

    /**
     * Both methods take a full LoadResult; ParallelGetter keeps only the value from onSuccess and
     * only the error from onFailure.
     */
    interface FrameworkCallback {
        fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>)
        fun onFailure(result: LoadResult<FrameworkInfo, ApiError>)
    }

    /**
     * Subclasses implement only downloadApplet; callers go through run, which checks for packages
     * first.
     */
    abstract class AppletDownloadTask {
        fun run(
            params: FinApplet, appletDownloadResult: AppletDownloadCallback,
            cd: CountDownLatch
        ) {
            downloadIfNeeded(params, appletDownloadResult, cd)
        }

        abstract fun downloadApplet(
            params: FinApplet, appletDownloadResult: AppletDownloadCallback,
            cd: CountDownLatch
        )

        /**
         * An applet that already lists packages is treated as sub-packaged. It reports
         * AppletStats(true, null) and releases cd without calling downloadApplet.
         */
        fun downloadIfNeeded(
            params: FinApplet, appletDownloadResult: AppletDownloadCallback,
            cd: CountDownLatch
        ) {
            if (params.packages.isNullOrEmpty()) {
                downloadApplet(params, appletDownloadResult, cd)
            } else {
                appletDownloadResult.onResult(
                    LoadResult(
                        AppletStats(true, null),
                        ApiError.withError("", 0)
                    )
                )
                cd.countDown()
            }
        }
    }

    /**
     * The result of a download: a sub-packaged flag and the downloaded file, which is null when
     * nothing was downloaded.
     */
    class AppletStats(
        val isSubPackaged: Boolean,
        val file: File?
    ) {
        /**
         * Two instances are equal when both the flag and the file are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AppletStats) return false

            if (isSubPackaged != other.isSubPackaged) return false
            if (file != other.file) return false

            return true
        }

        override fun hashCode(): Int {
            // Example: isSubPackaged true with a null file gives 31 * 1 + 0 = 31.
            var result = if (isSubPackaged) 1 else 0
            result = 31 * result + (file?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "AppletStats(isSubPackaged=$isSubPackaged, file=$file)"
        }

    }

    /**
     * The result is stored as reported; ParallelGetter does not count down the latch for it.
     */
    interface AppletDownloadCallback {
        fun onResult(result: LoadResult<AppletStats, ApiError>)
    }

    /**
     * Called through MainThreadHandler.post, with exactly one method per start whose info task
     * succeeds.
     */
    interface ParallelGetListener {
        fun onSuccess(
            applet: FinApplet,
            frameworkInfo: FrameworkInfo?,
            appletStats: AppletStats
        )

        fun onAppletFailure(error: ApiError)
        fun onFrameworkFailure(error: ApiError)
    }

}
