package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.LoadResult
import com.syvonix.lib.applet.main.loader.ParallelGetter
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * The launch of an applet with no usable stored copy: its info is asked of the store, then its
 * framework and its package are fetched side by side (ParallelGetter). The fetched record is stored
 * and launched as a stored applet (the downloaded-applet state); a failure shows its error.
 */
open class InitialLoadState(
    host: Host,
    callback: AppletEventCallback
) : AppletLoader(host, callback) {

    override fun onCreate() {
        super.onCreate()
        requestDomainCrts(finAppInfo.groupId)
        ParallelGetter(host)
            .setAppletInfoTask(object : ParallelGetter.AppletInfoTask<FinApplet, ApiError>() {
                override fun execute(onSuccess: (FinApplet) -> Unit, onFailure: (ApiError) -> Unit) {
                    finAppletEventCallback.onEvent("get_applet_info_start", true)
                    requestAppletInfo({ applet ->
                        finAppletEventCallback.onEvent("get_applet_info_done", true)
                        // The store answers on the main thread; the getter waits for the framework
                        // and the package, so it goes on off the main thread.
                        runAsync { onSuccess(applet) }
                    }, { error ->
                        onFailure(error)
                        showLoadError(error.getErrorLocalCode(activity), error.getErrorTitle(activity), error.getErrorMsg(activity))
                    })
                }
            })
            .setFrameworkTask(object : ParallelGetter.FrameworkGetter<FinApplet>() {
                override fun fetch(appletInfo: FinApplet, frameworkCallback: ParallelGetter.FrameworkCallback, cd: CountDownLatch) {
                    frameworkManager.fetchAppletFramework(0, appletInfo, finStoreConfig, false, null, { info ->
                        frameworkCallback.onSuccess(LoadResult(info, null))
                        cd.countDown()
                    }, { message, code ->
                        frameworkCallback.onFailure(LoadResult(null, ApiError.withError(message, code)))
                        cd.countDown()
                    })
                }
            })
            .setDownloadTask(object : ParallelGetter.AppletDownloadTask() {
                override fun downloadApplet(params: FinApplet, appletDownloadResult: ParallelGetter.AppletDownloadCallback, cd: CountDownLatch) {
                    finAppletEventCallback.onEvent("download_applet_start", true)
                    val frameworkVersion = params.frameworkInfo?.version ?: params.frameworkVersion.orEmpty()
                    appStorage.startAppletDownload(finAppInfo.from, false, params, frameworkVersion, object : FinSimpleCallback<File>() {
                        override fun onSuccess(result: File) {
                            finAppletEventCallback.onEvent("download_applet_done", true, mapOf("packageSize" to result.length()))
                            appletDownloadResult.onResult(LoadResult(ParallelGetter.AppletStats(false, result), null))
                            cd.countDown()
                        }

                        override fun onError(code: Int, error: String?) {
                            appletDownloadResult.onResult(LoadResult(null, ApiError.withError(error, code)))
                            cd.countDown()
                        }
                    })
                }
            })
            .start(object : ParallelGetter.ParallelGetListener {
                override fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo?, appletStats: ParallelGetter.AppletStats) {
                    frameworkInfo?.let {
                        applet.frameworkInfo = it
                        applet.frameworkVersion = it.version
                    }
                    appletStats.file?.let { applet.path = it.absolutePath }
                    storeApplet(applet)
                    eventQueue.enterDownloadedAppletState(applet, finAppletEventCallback)
                }

                override fun onAppletFailure(error: ApiError) = showFailure(error)

                override fun onFrameworkFailure(error: ApiError) = showFailure(error)
            })
    }

    private fun showFailure(error: ApiError) {
        showError(error.getErrorLocalCode(activity), error.getErrorTitle(activity), error.getErrorMsg(activity))
    }

    /**
     * The stored copy (running) was started: its info is asked of the store as this load asks it,
     * and a newer version is downloaded and stored while the copy runs. The loader hears of each
     * step with hasDownloadedApplet, for the applet's update manager.
     */
    fun checkUpdate(running: FinApplet) {
        requestAppletInfo({ applet ->
            val hasUpdate = applet.version != running.version || applet.fileMd5 != running.fileMd5
            hostRuntime.onPrivacyChecked(hasUpdate, true)
            if (hasUpdate) {
                applet.frameworkVersion = running.frameworkVersion
                applet.frameworkInfo = running.frameworkInfo
                appStorage.startAppletDownload(finAppInfo.from, false, applet, running.frameworkVersion.orEmpty(), object : FinSimpleCallback<File>() {
                    override fun onSuccess(result: File) {
                        applet.path = result.absolutePath
                        storeApplet(applet)
                        hostRuntime.onDownloadSuccess(true)
                    }

                    override fun onError(code: Int, error: String?) {
                        hostRuntime.onDownloadFailure(true, code, "", error.orEmpty())
                    }
                })
            }
        }, { error ->
            hostRuntime.onGetAppletInfoFailure(true, error.getErrorLocalCode(activity), error.getErrorTitle(activity), error.getErrorMsg(activity))
        })
    }

    /** The applet's extra data (a JSON object) as the store requests carry it. */
    protected fun extraDataMap(): Map<String, Any?>? = finAppInfo.extraData?.let {
        @Suppress("UNCHECKED_CAST")
        runCatching { gson.fromJson(it, Map::class.java) as Map<String, Any?> }.getOrNull()
    }

    /** Asks the store for the applet's info: by its id and type (the sequence names a review version). */
    protected open fun requestAppletInfo(onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit) {
        finAppInfoManager.loadGrayAppletVersion(
            finAppInfo.from, host.isComponent, finAppInfo._componentAllowLoadApplet, false,
            finAppInfo.appId, finAppInfo.appType, finAppInfo.sequence,
            appStorage.findApplet(finAppInfo.appId, finAppInfo.appType), GrayVersionManager.getGrayVersionConfigs(finAppInfo.appId),
            finAppInfo.startParams, extraDataMap(), onSuccess, onError
        )
    }
}
