/*
 * Prepares applets for launch: it caches applet records, keeps each host app's domain certificates
 * in step with the server, and fetches the code packages a start page needs. requestDomainCrts
 * posts the cached certificates for a host app id and applies the server's additions and removals
 * to the per-organization store. syncDomainCrts then normalizes and decodes that store and hands
 * the result to finContext. loadPackageAndPage picks the package for the requested or entry page,
 * loads "__APP__" first when the target depends on it, and gives each package file, found on disk
 * or downloaded, to the callback.
 */
package com.syvonix.lib.applet.main.launch

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.cache.FinAppletCache
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.StoreAppletLoader
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.replaceAppletName
import com.syvonix.lib.applet.modules.ext.getHtmlPath
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.store.api.RequestClient
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.SdkCoreHolder
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * finAppletEventCallback is public and is also handed to the lazily built FrameworkManager.
 */
abstract class AppletLoader(
    host: Host,
    val finAppletEventCallback: AppletEventCallback

) : AbsFinAppletState(host) {

    /**
     * Lazy, so activity is read only on first use rather than during construction.
     */
    private val application: Application by lazy {
        activity.application
    }

    /**
     * Built once per loader from the config visible at first access.
     */
    internal val finAppInfoManager: StoreAppletLoader by lazy {
        StoreAppletLoader(application, finAppConfig, finStoreConfig)
    }
    internal val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, finAppletEventCallback)
    }

    /**
     * Every certificate, applet and usage store used here comes from this per-application
     * StoreManager.
     */
    fun getDomainCrtManager(): StoreManager {
        return StoreManager.getOrCreateInstance(activity.application)
    }

    fun getAppletCache(): FinAppletCache {
        return getDomainCrtManager().appletStore
    }

    private fun syncDomainCrts(hostAppId: String) {
        val decoder = SdkCoreHolder.instance
        val domainCrts = getDomainCrtManager().getOrganStore(hostAppId).loadDefault()?.map {
            val domainCrt = it.deepCopy()
            val domain = domainCrt.domain ?: ""
            domainCrt.domain = domain.removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":").substringBefore("：")
            val crt = domainCrt.crt ?: ""
            // 普通方式解密失败时改用国密方式解密
            domainCrt.crt = decoder.decodeKey(crt)?.takeIf {
                it.isNotBlank()
            } ?: decoder.decodeKeyBySM(crt)
            domainCrt
        } ?: emptyList()
        FLog.d("DownloadState", "syncDomainCrts \r\n $domainCrts")
        finContext.setDomainCrts(domainCrts)
    }

    /**
     * Custom avatar and title from finAppInfo overwrite the applet's own fields before saving.
     * Usage is recorded only for the "release" applet type and is keyed by finAppConfig.userId.
     */
    fun storeApplet(applet: FinApplet) {
        if (finAppInfo.customAppAvatar.isNotEmpty()) {
            applet.icon = finAppInfo.customAppAvatar
        }
        if (finAppInfo.customAppTitle.isNotEmpty()) {
            applet.name = finAppInfo.customAppTitle
        }
        getAppletCache().save(applet)
        if (applet.appletType == "release") {
            getDomainCrtManager().usedAppletStore.recordUsage(applet, finAppConfig.userId)
        }
    }

    /**
     * The block clears the loading state. Custom content appears only when showCustomUI is set and
     * the loading callback returns true for this applet, and it is posted to the UI thread because
     * it receives the activity.
     */
    fun launchApplet(finAppInfo: FinAppInfo, showCustomUI: Boolean) {
        launchApplet(finAppInfo) {
            hostRuntime.setLoading(false, false)
            if (showCustomUI) {
                val loadingCallback = FinAppProcessClient.appletLoadingCallback
                if (loadingCallback?.shouldShowCustomContent(finAppInfo) == true) {
                    activity.runOnUiThread {
                        loadingCallback.showCustomContent(
                            finAppInfo,
                            activity,
                            FinAppProcessClient.AppletCustomContentHandler()
                        )
                    }
                }
            }
        }
    }

    /**
     * Overridable. The default relaunches through the host and then clears loading.
     */
    open fun startApplet(finAppInfo: FinAppInfo) {
        host.relaunchApplet(finAppInfo)
        hostRuntime.setLoading(false)
    }

    /**
     * Reports failures in fetching applet info, while showError reports download failures.
     */
    open fun showLoadError(code: Int, title: String, message: String) {
        hostRuntime.onGetAppletInfoFailure(false, code, title, message)
    }

    /**
     * Persists the already loaded applet through saveApplet inside the launch block.
     */
    fun launchLoadedApplet(finAppInfo: FinAppInfo, finApplet: FinApplet) {
        launchApplet(finAppInfo) {
            saveApplet(finApplet)
        }
    }


    /**
     * Exceptions from the remote call are printed and swallowed, and the block returns null.
     */
    fun updateAppletId(codeId: String, appId: String) {
        host.invokeAidlServerApi("updateAppletId") {
            try {
                this.updateAppletId(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }


    /**
     * Does nothing for a missing id or an empty cache. Otherwise it wipes the store, and the
     * following sync pushes an empty list to finContext.
     */
    fun clearDomainCrts(hostAppId: String?) {
        if (hostAppId.isNullOrEmpty()) {
            return
        }
        val domainCrtCache = getDomainCrtManager().getOrganStore(hostAppId)
        val domainCrts = domainCrtCache.loadDefault()
        FLog.d("DownloadState", "clearDomainCrts $domainCrts")
        if (domainCrts.isNullOrEmpty()) {
            return
        }
        domainCrtCache.clearAll()
        syncDomainCrts(hostAppId)
    }

    fun showError(code: Int, title: String, message: String) {
        hostRuntime.onDownloadFailure(false, code, title, message)
    }

    /**
     * Skipped for local interface applets. The cache is sent as a map from domain to decrypted crt
     * plus expiry; associate keeps the last entry for a repeated domain, and the map is null when
     * the store has no data.
     */
    fun requestDomainCrts(hostAppId: String?) {
        if (hostAppId.isNullOrEmpty()) {
            return
        }

        if (finAppInfo.isLocalInterfaceApplet) {
            return
        }

        val domainCrtCache = getDomainCrtManager().getOrganStore(hostAppId)

        val domainCrts = domainCrtCache.loadDefault()?.run {
        associate {
            Pair(
                it.domain ?: "",
                ValidateDomainCrtValue(
                    HashUtils.decryptCrt(it.crt) ?: "",
                    it.expired
                )
            )
        }
        }

        FLog.d("DownloadState", "getDomainCrts \r\n $domainCrts")
        val provider: RequestClient = StoreApiProvider.getV1Api()
        // The store config goes out as JSON, and the request is signed with sdkSecret using
        // cryptType.
        provider.postDomainCrts(
            gSon.toJson(finStoreConfig),
            DomainCrtReq(
                hostAppId,
                domainCrts
            ).apply {
                generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            }
        )
            .enqueue(object : Callback<ApiResponse<String>> {
                // Network failure is only logged, so the cache and finContext keep their previous
                // certificates.
                override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FLog.e("DownloadState", "Service exception，domain cert request failed  ${t.localizedMessage} ")
                }

                override fun onResponse(
                    call: Call<ApiResponse<String>>,
                    response: Response<ApiResponse<String>>
                ) {
                    if (response.isSuccessful) {
                        val data = response.body() as ApiResponse<String>
                        FLog.d("DownloadState", "getDomainCrts \r\n $data")
                        val crts = data.data
                        // An empty payload, an undecodable payload or unparsable JSON ends the
                        // handler without touching the cache or syncing.
                        if (crts.isNullOrBlank()) {
                            return
                        }
                        val crtStr = SdkCoreHolder.instance.decodeKey(crts)
                        if (crtStr.isNullOrBlank()) {
                            return
                        }
                        val crtListResp = try {
                            gSon.fromJson(crtStr, DomainCrtListResp::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        } ?: return
                        // Missing fields default to an empty string or to not expired.
                        val domainCrtList = crtListResp.domains?.map {
                            DomainCrt(
                                hostAppId,
                                it.domain ?: "",
                                it.crt ?: "",
                                it.expired ?: false
                            )
                        }
                        domainCrtList?.run {
                            forEach {
                                // A blank crt marks a domain for deletion by domain id; any other
                                // entry is inserted or replaced. The sync afterwards rebuilds
                                // finContext from the updated store.
                                if (it.crt.isNullOrBlank()) {
                                    domainCrtCache.removeById(it.domain)
                                } else {
                                    domainCrtCache.upsertEntity(it)
                                }
                            }
                        }
                        syncDomainCrts(hostAppId)
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val error = ApiError.convert(response)
                        // Falls back to bodyError when the API error message is blank.
                        val errorMsg = error.errorMsg.takeIf { it.isNotBlank() } ?: error.bodyError
                        FLog.e(
                            "DownloadState",
                            "Service exception，domain cert request failed  ${Throwable(errorMsg).localizedMessage} "
                        )
                    }
                }
            })
    }

    /**
     * The callback receives exactly one result: either the target package file or error 13001.
     */
    fun loadPackageAndPage(
        camouflage: Boolean,
        frameworkVersion: String,
        finApplet: FinApplet,
        finAppInfoStartParams: FinAppInfo.StartParams?,
        callback: FinCallback<File>
    ) {
        val packages = finApplet.packages
        // The main package is the one named "__APP__"; null entries in packages are tolerated
        // throughout.
        val mainPackage = packages?.find { it?.name == "__APP__" }
        // The entry page's package is the first one whose pages contain entryPagePath. A blank
        // path gives null.
        val firstPagePackage = finApplet.packageConfig?.entryPagePath?.run {
            if (isBlank()) {
                null
            } else {
                packages?.find {
                    it?.pages?.contains(this) == true
                }
            }
        }

        // The leading slash is removed before getHtmlPath, and the result is compared with each
        // page's own getHtmlPath, so "/pages/a" and "pages/a" match the same page.
        val pureFullPagePath = finAppInfoStartParams?.pageURL?.let {
            it.removePrefix("/").getHtmlPath()
        }
        // If a page URL is given but no package holds it, the entry package is not tried and
        // realPackage is null, so only "__APP__" can still load.
        val realPackage = if (pureFullPagePath.isNullOrBlank()) {
            firstPagePackage
        } else {
            packages?.find { fd ->
                fd?.pages?.find { it.getHtmlPath() == pureFullPagePath } != null
            }
        }

        // A FinAppInfo is rebuilt from the applet with the host's store config so that
        // packageManager resolves the local file path. A missing file is downloaded using the
        // current launch's from value.
        fun loadPackage(fd: Package, callback: FinCallback<File>) {
            val packageManager = finContext.packageManager

            val finAppInfo = finApplet.toFinAppInfo()
                .apply {
                    finStoreConfig = host.finStoreConfig
                }
            val file = packageManager.getPackageFile(fd, finAppInfo)
            if (file.exists()) {
                callback.onSuccess(file)
            } else {
                appStorage.downloadPackage(
                    this@AppletLoader.finAppInfo.from,
                    camouflage,
                    frameworkVersion,
                    finApplet,
                    fd,
                    callback
                )
            }
        }

        // No matching package and no main package gives error 13001 with the page-not-found text.
        if (realPackage == null) {
            if (mainPackage == null) {
                callback.onError(13001, activity.getString(R.string.fin_applet_page_not_found_notice).replaceAppletName())
            } else {
                loadPackage(mainPackage, callback)
            }
        } else {
            // A non-independent subpackage needs the main package first. The main package's
            // outcome is ignored either way, and only the subpackage result reaches the caller.
            if (realPackage.independent != true && mainPackage != null && realPackage != mainPackage) {
                loadPackage(
                    mainPackage,
                    object : FinSimpleCallback<File>() {
                        override fun onSuccess(result: File) {
                            loadPackage(realPackage, callback)
                        }

                        override fun onError(code: Int, message: String?) {
                            loadPackage(realPackage, callback)
                        }
                    })
            } else {
                loadPackage(realPackage, callback)
            }
        }
    }

    companion object

}
