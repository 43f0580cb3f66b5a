/*
 * Starts a locally stored applet. It copies the stored FinApplet record into the shared finAppInfo
 * and then either launches right away or first fetches the applet framework. Offline web applets,
 * and applets whose framework version is already in storage, launch immediately. Otherwise the
 * framework is fetched: the success callback continues the launch, and a failure shows an error
 * instead. In every branch, saveApplet is called at the end of launch.
 */
package com.syvonix.lib.applet.main.launch2

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.launch.AppletLoader
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.StorageUtil

class AppletLaunchState(
        host: Host,
        local: FinApplet,
        finAppletEventCallback: AppletEventCallback
) : AppletLoader(host, finAppletEventCallback) {

    private val applet: FinApplet = local

    /**
     * Launching and loading flags are cleared only from launchApplet's callback, which then hands
     * the ready applet to its runtime (its unzip, service and first page). If the framework fetch
     * fails, this is never reached.
     */
    private fun applyAppInfo(appInfo: FinAppInfo) {
        launchApplet(appInfo) {
            hostRuntime.setLoading(false, false)
            hostRuntime.setLaunching(false)
            hostRuntime.onAppletReady(applet)
        }
    }

    private fun launch() {
        fillAppInfo()
        // The request type flows the other way here, from finAppInfo onto the applet record, so
        // the record saved at the end of launch carries it.
        applet.requestType = finAppInfo.requestType
        if (finAppInfo.isOfflineWeb) {
            applyAppInfo(finAppInfo)
        } else {
            if (StorageUtil.isFrameworkExist(activity, finStoreConfig.storeName, applet.frameworkVersion ?: "")) {
                applyAppInfo(finAppInfo)
            } else {
                // On success, the fetched framework info is stored and the launch continues. On
                // failure, an ApiError built from the failure info and code supplies the localized
                // code, title and message for showError.
                frameworkManager.fetchAppletFramework(
                        finAppInfo.from,
                        applet,
                        finStoreConfig,
                        false,
                        applet.extraData,
                        {
                            // Replaces the frameworkInfo that fillAppInfo copied from the stored
                            // record.
                            finAppInfo.frameworkInfo = it
                            applyAppInfo(finAppInfo)
                        },
                        { failureInfo, code ->
                            val apiError = ApiError.withError(failureInfo, code)
                            showError(apiError.getErrorLocalCode(activity), apiError.getErrorTitle(activity), apiError.getErrorMsg(activity))
                        }
                )
            }
        }
        saveApplet(applet)
    }

    /**
     * Copies the record's fields into finAppInfo as they are, with no checks or defaults. A few
     * fields are renamed on the way: developer becomes userId, inGrayRelease becomes isGrayVersion
     * and fileMd5 becomes md5.
     */
    private fun fillAppInfo() {
        finAppInfo.appId = applet.id
        finAppInfo.codeId = applet.codeId
        finAppInfo.appType = applet.appletType
        finAppInfo.userId = applet.developer
        finAppInfo.developerStatus = applet.developerStatus
        finAppInfo.appPath = applet.path
        finAppInfo.appAvatar = applet.icon
        finAppInfo.appDescription = applet.description
        finAppInfo.coreDescription = applet.coreDescription
        finAppInfo.appTitle = applet.name
        finAppInfo.appThumbnail = applet.thumbnail
        finAppInfo.appVersion = applet.version
        finAppInfo.appVersionDescription = applet.versionDescription
        finAppInfo.sequence = applet.sequence
        finAppInfo.isGrayVersion = applet.inGrayRelease
        finAppInfo.groupId = applet.groupId
        finAppInfo.groupName = applet.groupName
        finAppInfo.info = applet.info
        finAppInfo.frameworkVersion = applet.frameworkVersion
        finAppInfo.frameworkInfo = applet.frameworkInfo
        finAppInfo.createdBy = applet.createdBy
        finAppInfo.createdTime = applet.createdTime
        finAppInfo.md5 = applet.fileMd5
        finAppInfo.packages = applet.packages
        finAppInfo.wechatLoginInfo = applet.wechatLoginInfo
        finAppInfo.appTag = applet.appTag
        finAppInfo.privacySettingType = applet.privacySettingType
        finAppInfo.projectType = applet.projectType
        finAppInfo.packageConfig = applet.packageConfig
        finAppInfo.ftpkgSha256 = applet.ftpkgSha256
        finAppInfo.ftpkgUrl = applet.ftpkgUrl
        finAppInfo.preFetchUrl = applet.preFetchUrl
        finAppInfo.backgroundFetchUrl = applet.backgroundFetchUrl
        finAppInfo.appRuntimeDomain = applet.appRuntimeDomain
    }

    /**
     * Launching begins as soon as the state is created, right after the base class's onCreate.
     */
    override fun onCreate() {
        super.onCreate()
        launch()
    }

    companion object
}
