package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.download.StoreAppletLoader
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.framework.FrameworkStore
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import java.io.File

// A store's downloads ahead of use: its latest framework, and the release packages of applets.

private fun FinStore.config(): FinAppConfig = finAppConfig ?: FinAppClient.finAppConfig!!

/** Asks the store for its latest framework and installs it when it is not installed yet. */
fun FinStore.checkUpdates() {
    val application = FinAppClient.application ?: return
    FrameworkManager(application, config()).fetchFramework(finStoreConfig)
}

/**
 * Downloads the release version of each applet ahead of its start (and the framework it runs on,
 * with isLoadFramework). The callback gets, once every applet is done, whether each one came.
 */
fun FinStore.downloadApplets(
    context: Context,
    appIds: List<String>,
    isLoadFramework: Boolean,
    callback: FinSimpleCallback<List<AppletDownLoadInfo>>
) {
    val results = ArrayList<AppletDownLoadInfo>()
    if (appIds.isEmpty()) {
        callback.onSuccess(results)
        return
    }
    val application = context.applicationContext as Application
    val done = { info: AppletDownLoadInfo ->
        val all = synchronized(results) {
            results.add(info)
            results.size == appIds.size
        }
        if (all) {
            callback.onSuccess(ArrayList(results))
        }
    }
    val downloader = FinAppDownloader(application, config(), finStoreConfig)
    val download = { applet: FinApplet, frameworkVersion: String ->
        downloader.startAppletDownload(0, false, applet, frameworkVersion, object : FinSimpleCallback<File>() {
            override fun onSuccess(result: File) = done(AppletDownLoadInfo(applet.id, true))

            override fun onError(code: Int, error: String?) = done(AppletDownLoadInfo(applet.id, false))
        })
    }
    val loader = StoreAppletLoader(application, config(), finStoreConfig)
    for (appId in appIds) {
        loader.loadGrayAppletVersion(
            0, true, true, false, appId, FinAppletType.RELEASE.value, null, null, GrayVersionManager.getGrayVersionConfigs(appId), null, null,
            { applet ->
                if (isLoadFramework) {
                    FrameworkManager(application, config()).fetchAppletFramework(
                        0, applet, finStoreConfig, false, null,
                        { frameworkInfo -> download(applet, frameworkInfo.version) },
                        { _, _ -> done(AppletDownLoadInfo(appId, false)) }
                    )
                } else {
                    val version = applet.frameworkVersion
                        ?: FrameworkStore.loadFrameworkInfo(context, finStoreConfig.storeName)?.version.orEmpty()
                    download(applet, version)
                }
            },
            { done(AppletDownLoadInfo(appId, false)) }
        )
    }
}
