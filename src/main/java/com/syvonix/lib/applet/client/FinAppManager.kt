package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.download.LocalFrameworkSyncManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletLauncher
import com.syvonix.lib.applet.ipc.AppletProcessManager
import com.syvonix.lib.applet.ipc.IpcCallbacks
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.main.startFinAppletTypeInfoErrorActivity
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.CheckLicenseResult
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.fileExtension
import com.syvonix.lib.applet.modules.ext.getFileName
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.modules.store.checkUpdates
import com.syvonix.lib.applet.modules.store.downloadApplets
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.report.PrivateReporter
import com.syvonix.lib.applet.framework.FrameworkStore
import com.syvonix.lib.applet.sdkkey.InitConfigVerifier
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import com.syvonix.lib.applet.framework.FrameworkStore.InstallCallback
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.utils.ZipUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.CopyOnWriteArraySet

/**
 * application supplies the store manager, cookie store, shared preferences and file roots;
 * finAppConfig supplies keys, user id, applet text replacements and the configured store list used
 * throughout.
 */
internal class FinAppManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig
) {
    companion object {
        private const val TAG = "FinAppManager"
    }

    /**
     * Resolves a FinStore from an api server or gives the default one; it is built on first use,
     * so constructing the manager does no store work.
     */
    private val finStores by lazy { FinStores(application, finAppConfig) }
    /**
     * Store of applets counted as used; getUsedApplets and the clean-up methods read and trim it.
     */
    private val usedAppletStore by lazy { getStoreManager().usedAppletStore }
    /**
     * Ids (app id or code id) whose start began within the last two seconds. It is a copy-on-write
     * set because the delayed removal posted to the main thread touches it while starts add to it.
     */
    private var loadingApplets = CopyOnWriteArraySet<String>()
    /**
     * Caller callbacks waiting for an applet result, keyed by app id for remote, local and review
     * or release starts and by code id for trial and debug types. The value may be null when the
     * caller gave no callback.
     */
    private val appletCallbacks = mutableMapOf<String, FinCallback<*>?>()
    /**
     * Orders the list returned by getUsedApplets.
     */
    private val finAppletComparator by lazy {
        FinAppletComparator
    }
    /**
     * Decrypts DecryptFinAppletRequest payloads and QR codes; it is built from finAppConfig on
     * first use.
     */
    private val finAppletInfoDecryptor by lazy {
        FinAppletInfoDecryptor(finAppConfig)
    }

    /**
     * 启动小程序之前的检查工作
     *
     * return: true if check passed else false
     */
    private fun checkBeforeStartApp(
        context: Context,
        from: Int,
        appId: String?,
        sequence: Int?,
        appType: String?,
        store: FinStore?,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: FinCallback<*>?,
        fromComponent: Boolean
    ): Boolean {
        // A store's own config wins; without a store the global FinAppClient config must be set,
        // or the !! throws.
        val config = store?.finAppConfig ?: FinAppClient.finAppConfig!!
        // With minAndroidSdkVersion 23 on a device at 21, the user sees a toast and the callback
        // gets 10006. No error page is launched and no event is recorded.
        if (Build.VERSION.SDK_INT < config.minAndroidSdkVersion) {
            context.toastOnUiThread(
                context.getLocalResString(R.string.fin_applet_min_sdk_version_error).orDefault()
            )
            callback?.onError(
                10006,
                context.getLocalResString(R.string.fin_applet_min_sdk_version_error).orDefault()
            )
            return false
        }
        // Runs only when a store is passed. The decrypt and local paths pass null and so skip this
        // app-id check; the local paths verify the key themselves beforehand.
        if (store != null && !InitConfigVerifier.verifyAppId(
                context,
                store.finStoreConfig,
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            // A key failure goes the full failure path with 10000, so a non-component start also
            // opens the error page; a null sequence is reported as -1.
            doOnAppletStartFail(
                context,
                from,
                store.finStoreConfig,
                appId.orEmpty(),
                sequence ?: -1,
                appType.orEmpty(),
                store.finStoreConfig.apiServer,
                10000,
                R.string.fin_applet_sdk_init_fail,
                singleTask,
                singleProcess,
                callback,
                fromComponent
            )
            return false
        }
        return true
    }

    /**
     * Returns true when the start may go on. Callers that get false stop at once, and the callback
     * has already had 11009 where that applies.
     */
    private fun checkStartAppInterval(
        context: Context,
        launchAppId: String?,
        appId: String?,
        callback: FinCallback<*>?
    ): Boolean {
        // A code id takes precedence over an app id. With both null the !! throws, so every caller
        // passes one of them.
        val id = launchAppId ?: appId!!
        // A repeat within the window is let through only when a process is already known for the
        // id; otherwise it is refused. A let-through repeat does not restart the two-second timer.
        return if (loadingApplets.contains(id)) {
            // Code ids are looked up with findProcessInfo and app ids with getProcessInfo,
            // matching how each kind of start registers its process.
            val processInfo = if (launchAppId != null) {
                AppletProcessManager.findProcessInfo(launchAppId)
            } else {
                AppletProcessManager.getProcessInfo(appId!!)
            }
            if (processInfo == null) {
                callback?.onError(
                    11009,
                    context.getLocalResString(R.string.fin_applet_error_code_applet_starting)
                        .orDefault()
                )
                false
            } else {
                true
            }
        } else {
            // Example: a first start at 0 ms marks the id and schedules removal at 2000 ms. A
            // second start at 1500 ms with no process gets 11009, and a third at 2100 ms passes
            // and opens a new window.
            loadingApplets.add(id)
            MainThreadHandler.get().postDelayed({
                loadingApplets.remove(id)
                FLog.d(TAG, "loadingApplets : $loadingApplets")
            }, 2000L)
            true
        }
    }

    /**
     * Checks the SDK level, decrypts the payload, and then branches on the decrypted type. Trial
     * types go to dispatchToTrial or dispatchToTrialFromManager; review and release start by app
     * id; remoteDebug, development and temporary start by code id.
     */
    private fun dispatchToDecrypt(
        context: Context,
        info: DecryptFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) {
        val from = info.from
        // Nothing is known about the applet before decryption, so early failures report a blank
        // id. doOnAppletStartFail shows that as "undefined", with sequence -1 and an empty type.
        val appId = ""
        val sequence: Int? = null
        val appType: String? = null
        val fromComponent = componentCallback != null
        val singleTask = info.isSingleTask
        val singleProcess = info.isSingleProcess
        // A null store means only the SDK level is checked here; any store is resolved later from
        // the decrypted api server.
        if (!checkBeforeStartApp(
                context,
                from,
                appId,
                sequence,
                appType,
                null,
                singleTask,
                singleProcess,
                callback,
                fromComponent
            )
        ) {
            return
        }
        // A failed result carries its own error code and resource, which the final else branch
        // reports.
        val result = info.decryptWith(finAppletInfoDecryptor)
        if (result.isSuccess) {
            val decryptInfo = result.info!!
            val type = decryptInfo.type
            // A missing type fails with 11006 before any store lookup or interval check.
            if (type.isNullOrBlank()) {
                doOnAppletStartFail(
                    context,
                    from,
                    null,
                    appId,
                    sequence ?: -1,
                    appType.orEmpty(),
                    "",
                    11006,
                    R.string.fin_applet_app_type_is_missing,
                    singleTask,
                    singleProcess,
                    callback,
                    fromComponent
                )
                return
            }
            // Only these six types are accepted; any other value, such as "beta", fails with
            // 11007.
            if (type != "trial" &&
                type != "temporary" &&
                type != "remoteDebug" &&
                type != "review" &&
                type != "release" &&
                type != "development"
            ) {
                doOnAppletStartFail(
                    context,
                    from,
                    null,
                    appId,
                    sequence ?: -1,
                    appType.orEmpty(),
                    "",
                    11007,
                    R.string.fin_applet_app_type_is_invalid,
                    singleTask,
                    singleProcess,
                    callback,
                    fromComponent
                )
                return
            }
            val apiServer = decryptInfo.apiServer.orEmpty()
            // The store may be null here. Each branch runs its interval check first and only then
            // reports the missing store.
            val store = finStores.getStore(apiServer)
            val targetAppId = decryptInfo.appId.orEmpty()
            // Trial starts are guarded and keyed by code id, because the app id may be blank in
            // the payload.
            if (type == "trial") {
                val codeId = decryptInfo.codeId.orEmpty()
                // The interval check runs before the blank check, so even a blank code id marks
                // the empty string as loading for two seconds.
                if (!checkStartAppInterval(
                        context,
                        codeId,
                        null,
                        callback
                    )
                ) {
                    return
                }
                // Trial failures open the applet-type error activity through
                // doOnTrailAppletStartFail instead of the launcher's error page, and are not
                // recorded as events.
                if (codeId.isBlank()) {
                    doOnTrailAppletStartFail(
                        context,
                        targetAppId,
                        11008,
                        R.string.fin_applet_loading_failed_tip_without_message,
                        R.string.fin_applet_code_id_is_invalid,
                        callback
                    )
                } else if (store == null) {
                    // The error page is keyed by app id, or by code id when the app id is blank.
                    doOnTrailAppletStartFail(
                        context,
                        targetAppId.ifBlank { codeId },
                        11002,
                        R.string.fin_applet_applet_api_server_mismatched_title,
                        R.string.fin_applet_applet_api_server_mismatched_message,
                        callback
                    )
                } else {
                    // The callback is registered under the code id before the store starts;
                    // updateAppletId can later move it to the real app id.
                    appletCallbacks[codeId] = callback
                    // Payloads flagged as coming from the manager start without first attaching
                    // the store config to the request's FinAppInfo; storeStartCallback sets it
                    // from the store's result either way.
                    if (decryptInfo.isFromManager) {
                        dispatchToTrialFromManager(
                            context,
                            info,
                            decryptInfo,
                            store,
                            callback,
                            componentCallback
                        )
                    } else {
                        dispatchToTrial(context, info, decryptInfo, store, callback, componentCallback)
                    }
                }
            } else if (type == "review" ||
                type == "release"
            ) {
                // Review and release starts are guarded and keyed by app id.
                if (!checkStartAppInterval(
                        context,
                        null,
                        targetAppId,
                        callback
                    )
                ) {
                    return
                }
                // A blank app id fails with 11000; the store config is passed when a store was
                // found, so the error page can use it.
                if (targetAppId.isBlank()) {
                    doOnAppletStartFail(
                        context,
                        from,
                        store?.finStoreConfig,
                        targetAppId,
                        -1,
                        type,
                        apiServer,
                        11000,
                        R.string.fin_applet_app_id_is_invalid,
                        singleTask,
                        singleProcess,
                        callback,
                        fromComponent
                    )
                } else if (store == null) {
                    // No store for the decrypted server: 11002, and the error page builds a
                    // fallback config from apiServer.
                    doOnAppletStartFail(
                        context,
                        from,
                        null,
                        targetAppId,
                        -1,
                        type,
                        apiServer,
                        11002,
                        R.string.fin_applet_applet_api_server_mismatched_message,
                        singleTask,
                        singleProcess,
                        callback,
                        fromComponent
                    )
                } else {
                    // The callback is registered before store.start, so a store failure can remove
                    // it again in storeStartCallback.onError.
                    appletCallbacks[targetAppId] = callback
                    // The app id serves as both id and code id; a missing sequence becomes -1. The
                    // store's result is applied to a fresh FinAppInfo from the request by
                    // dispatchToDecrypt1.
                    store.start(
                        context,
                        from,
                        targetAppId,
                        targetAppId,
                        decryptInfo.sequence ?: -1,
                        decryptInfo.type,
                        R.string.fin_applet_app_id_is_invalid,
                        dispatchToDecrypt1(context, info, store, callback, componentCallback)
                    )
                }
            } else if (type == "remoteDebug" ||
                type == "development" ||
                type == "temporary"
            ) {
                // These debug-like types are keyed by code id, like trial, but their failures use
                // the normal error page.
                val codeId = decryptInfo.codeId.orEmpty()
                if (!checkStartAppInterval(
                        context,
                        codeId,
                        null,
                        callback
                    )
                ) {
                    return
                }
                // A blank code id fails with 11008.
                if (codeId.isBlank()) {
                    doOnAppletStartFail(
                        context,
                        from,
                        store?.finStoreConfig,
                        targetAppId,
                        -1,
                        type,
                        apiServer,
                        11008,
                        R.string.fin_applet_code_id_is_invalid,
                        singleTask,
                        singleProcess,
                        callback,
                        fromComponent
                    )
                } else if (store == null) {
                    doOnAppletStartFail(
                        context,
                        from,
                        null,
                        targetAppId,
                        -1,
                        type,
                        apiServer,
                        11002,
                        R.string.fin_applet_applet_api_server_mismatched_message,
                        singleTask,
                        singleProcess,
                        callback,
                        fromComponent
                    )
                } else {
                    // The callback is registered under the code id, the key the interval check
                    // used.
                    appletCallbacks[codeId] = callback
                    // When the app id is blank the code id stands in: appId "" with codeId "c7"
                    // starts as ("c7", "c7").
                    store.start(
                        context,
                        from,
                        targetAppId.ifBlank { codeId },
                        codeId,
                        decryptInfo.sequence ?: -1,
                        type,
                        R.string.fin_applet_code_id_is_invalid,
                        dispatchToDecrypt2(context, info, store, callback, componentCallback)
                    )
                }
            }
        } else {
            // Decryption failed: the result's own code and resource are reported, falling back to
            // 9000 and the unknown-error text when either is missing.
            doOnAppletStartFail(
                context,
                from,
                null,
                appId,
                -1,
                appType.orEmpty(),
                "",
                result.errorCode ?: 9000,
                result.errorRes
                    ?: R.string.fin_applet_error_code_unknown,
                singleTask,
                singleProcess,
                callback,
                fromComponent
            )
        }
    }

    /**
     * Starts an applet from a package on the device. It resolves a store and verifies the key,
     * then runs the SDK and interval checks. It rewrites the store config to a fixed local one,
     * drops a stale unpacked copy, and then starts either at once or after syncing the local
     * framework.
     */
    private fun dispatchToLocal(
        context: Context,
        info: LocalFinAppletRequest,
        callback: FinCallback<*>?
    ) {
        val finAppInfo = info.toFinAppInfo()
        val from = finAppInfo.from
        val appId = finAppInfo.appId
        val sequence = finAppInfo.sequence
        var appType = finAppInfo.appType
        // A missing type is stored as "release" on the FinAppInfo. The local appType is then
        // re-read so that failure reports and event recording use "release" too.
        if (appType.isNullOrEmpty()) {
            finAppInfo.appType = "release"
        }
        appType = finAppInfo.appType
        val singleTask = info.isSingleTask
        val singleProcess = info.isSingleProcess
        val appApiWhiteList = info.appApiWhiteList
        val appletUseCache = info.applet?.appletUseCache
        val frameworkUseCache = info.frameworkUseCache
        val path = info.applet?.appletPath
        val frameworkPath = info.frameworkPath
        val password = info.applet?.appletPassword

        // The API white lists are set before any check, so they stay set even when the start later
        // fails.
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)
        FinAppClient.extensionWebApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)
        // Every failure on this path goes through this lambda with fromComponent false, so the
        // launcher's error page always opens.
        val doStartApplet = { code: Int, message: Int ->
            doOnAppletStartFail(
                context,
                from,
                null,
                appId,
                sequence,
                appType,
                "",
                code,
                message,
                singleTask,
                singleProcess,
                callback,
                false
            )
        }
        // A non-empty api server must match a configured store; without one the default store is
        // used. A null result fails with 11002.
        val store = if (!info.apiServer.isNullOrEmpty()) {
            finStores.getStore(info.apiServer!!)
        } else {
            finStores.getDefaultStore()
        }
        if (store == null) {
            doStartApplet.invoke(11002, R.string.fin_applet_applet_api_server_mismatched_message)
            return
        }
        // verify key
        if (!InitConfigVerifier.verifyWithConfig(
                context,
                store.finStoreConfig,
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            // Key verification failed for the chosen store's config: 11001.
            doStartApplet.invoke(
                11001,
                R.string.fin_applet_error_code_offline_app_key_invalid
            )
            return
        }
        // The store is passed as null here, so only the SDK level is checked; the key was already
        // verified above.
        if (!checkBeforeStartApp(
                context,
                from,
                appId,
                sequence,
                appType,
                null,
                singleTask,
                singleProcess,
                callback,
                false
            )
        ) {
            return
        }

        // The guard is keyed by app id, the same key doStart uses in appletCallbacks.
        if (!checkStartAppInterval(
                context,
                null,
                appId,
                callback
            )
        ) {
            return
        }

        val sdkKey = finAppConfig.sdkKey
        val sdkSecret = finAppConfig.sdkSecret
        val apiPrefix = finAppConfig.apiPrefix
        val fingerprint = finAppConfig.sdkFingerprint
        // The store config is replaced with a fixed local one whose store name is "localApplets".
        // That name decides the folders that StorageUtil reads and deletes below and in
        // dispatchToLocal3.
        finAppInfo.finStoreConfig = FinStoreConfig(
            sdkKey,
            sdkSecret,
            "localApplets",
            "localApplets",
            apiPrefix,
            fingerprint,
            "MD5"
        )
        // doStart registers the callback only when the launch actually happens, so failed unpacks
        // or syncs leave no entry behind.
        val doStart = {
            appletCallbacks[appId] = callback
            AppletLauncher.launch(
                context,
                finAppInfo,
                singleTask = singleTask,
                singleProcess = singleProcess,
                finCallback = callback
            )
        }
        // This only builds the unpack-then-start lambda; it runs later, either directly or from
        // the framework sync result.
        val startWithAppletPath = dispatchToLocal3(
            path,
            doStartApplet,
            frameworkPath,
            finAppInfo,
            context,
            appId,
            password,
            appletUseCache,
            doStart
        )

        // drop an outdated unzipped applet when no applet process is running
        val process = AppletProcessManager.getProcessInfo(finAppInfo.appId)
        if (process == null) {
            StorageUtil.getUnzippedInfo(
                context,
                finAppInfo.finStoreConfig.storeName,
                finAppInfo.frameworkVersion,
                finAppInfo.appId
            )?.let {
                // The whole mini-app folder is removed when the recorded unpacked version differs
                // from the requested one. For example, stored "1.0.0" against requested "1.0.1" is
                // deleted; two null versions count as equal and are kept.
                StorageUtil.getMiniAppDirectory(
                    context,
                    finAppInfo.finStoreConfig.storeName,
                    finAppInfo.frameworkVersion,
                    finAppInfo.appId
                ).let { d ->
                    if (d.exists() && !TextUtils.equals(finAppInfo.appVersion, it.appVersion)) {
                        FileUtils2.deleteFile(d.path)
                    }
                }
            }

        }
        // A valid cached framework under the local MD5 store name and version "0.0.0" lets the
        // start skip the sync when frameworkUseCache is set.
        if (frameworkUseCache &&
            StorageUtil.isFrameworkCacheValid(
                context,
                FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5,
                "0.0.0"
            )
        ) {
            // With no applet path there is nothing to unpack, so the applet starts from whatever
            // is already in place.
            if (path == null) {
                doStart.invoke()
            } else {
                startWithAppletPath.invoke()
            }
        } else {
            // Otherwise the framework at frameworkPath is synced first, and dispatchToLocal5
            // continues or fails the start from the result.
            LocalFrameworkSyncManager.syncFramework(
                context,
                frameworkPath,
                dispatchToLocal5(path, doStart, startWithAppletPath, doStartApplet)
            )
        }
    }
    /**
     * 本地小程序接口打开
     */
    private fun dispatchToLocalInterface(context: Context, info: LocalInterfaceFinAppletRequest, callback: FinCallback<*>? = null) {
        // Launches a locally described applet under the resolved store's own config, without
        // unpacking anything. The checks run in order: store, key, SDK level with app-id
        // verification, interval.
        val appId = info.appId
        val singleTask = info.isSingleTask
        val singleProcess = info.isSingleProcess
        val apiServer = info.apiServer
        val finAppInfo = info.toFinAppInfo()
        val from = finAppInfo.from
        val appType = finAppInfo.appType

        // An empty api server selects the default store.
        val store = if (apiServer.isNotEmpty()) {
            finStores.getStore(apiServer)
        } else {
            finStores.getDefaultStore()
        }

        if (store == null) {
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    appId,
                    -1,
                    appType,
                    apiServer,
                    11002,
                    R.string.fin_applet_applet_api_server_mismatched_message,
                    singleTask,
                    singleProcess,
                    callback,
                    false
            )
            return
        }
        // Failure here reports 11001 with an empty api server, so the fallback config on the error
        // page carries no server.
        if (!InitConfigVerifier.verifyWithConfig(
                        context,
                        store.finStoreConfig,
                        finAppConfig.initConfigVerifyHandler,
                        finAppConfig.finkey
                )
        ) {
            doOnAppletStartFail(
                    context,
                    from,
                    null,
                    appId,
                    -1,
                    appType,
                    "",
                    11001,
                    R.string.fin_applet_error_code_offline_app_key_invalid,
                    singleTask,
                    singleProcess,
                    callback,
                    false
            )

            return
        }
        // Passing the store makes checkBeforeStartApp also run verifyAppId, on top of the
        // verifyWithConfig call above.
        if (!checkBeforeStartApp(
                        context,
                        from,
                        appId,
                        null,
                        appType,
                        store,
                        singleTask,
                        singleProcess,
                        callback,
                        false
                )
        ) {
            return
        }
        if (!checkStartAppInterval(
                        context,
                        null,
                        appId,
                        callback
                )
        ) {
            return
        }
        // Registered under the app id; the store's config is attached to the FinAppInfo before the
        // launch.
        appletCallbacks[appId] = callback
        val finStoreConfig = store.finStoreConfig
        finAppInfo.finStoreConfig = finStoreConfig

        AppletLauncher.launch(context,
                finAppInfo,
                singleTask = info.isSingleTask,
                singleProcess = info.isSingleProcess,
                finCallback = callback
        )
    }

    /**
     * 通过二维码小程序key扫码打开小程序
     *
     * @see startApplet
     * @see QrCodeFinAppletRequest
     */
    private fun dispatchToQrCode(
        context: Context,
        info: QrCodeFinAppletRequest,
        callback: FinCallback<*>?,
        fromComponent: ComponentCallback? = null
    ) {
        // The configs come from the global client config and may be null when it is unset; they
        // are passed on as they are.
        val qrCode = info.qrCode
        val configs = FinAppClient.finAppConfig?.finStoreConfigs
        // The outcome arrives through dispatchToQrCode1. A decrypted code re-enters
        // dispatchToDecrypt, so all its checks apply to QR starts as well.
        finAppletInfoDecryptor.decryptQrCode(context, qrCode,
            configs,
            dispatchToQrCode1(
                context,
                qrCode,
                info,
                callback,
                fromComponent
            )
        )
    }
    /**
     * 使用远程小程序参数打开小程序
     *
     * @see startApplet
     * @see RemoteFinAppletRequest
     */
    private fun dispatchToRemote(
        context: Context,
        info: RemoteFinAppletRequest,
        callback: FinCallback<*>? = null,
        componentCallback: ComponentCallback? = null
    ) {
        // Any component callback makes failures callback-only, and a successful start returns JSON
        // instead of opening the applet.
        val fromComponent = componentCallback != null
        val appId = info.appId
        // A missing sequence becomes -1 for checks, failure reports and the store start alike.
        val sequence = info.sequence ?: -1
        val singleTask = info.isSingleTask
        val singleProcess = info.isSingleProcess
        val apiServer = info.apiServer
        val finAppInfo = info.toFinAppInfo()
        val from = finAppInfo.from
        val appType = finAppInfo.appType

        // An empty api server falls back to the default store; an unmatched server gives null and
        // the 11002 branch.
        val store = getFinStore(info)
        if (store != null) {
            if (!checkBeforeStartApp(
                    context,
                    from,
                    appId,
                    sequence,
                    appType,
                    store,
                    singleTask,
                    singleProcess,
                    callback,
                    fromComponent
                )
            ) {
                return
            }

            // The SDK and key checks come before the interval guard, so a refused check does not
            // mark the id as loading.
            if (!checkStartAppInterval(
                    context,
                    null,
                    appId,
                    callback
                )
            ) {
                return
            }
            // The callback is registered before store.start so a store error can find and remove
            // it.
            appletCallbacks[appId] = callback
            // The request's FinAppInfo is the base that dispatchToRemote1 fills with the store's
            // result.
            store.start(
                context,
                from,
                appId,
                appId,
                sequence,
                appType,
                R.string.fin_applet_app_id_is_invalid,
                dispatchToRemote1(context, finAppInfo, store, info, callback, componentCallback)
            )
        } else {
            doOnAppletStartFail(
                context,
                from,
                null,
                appId,
                sequence,
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                singleTask,
                singleProcess,
                callback,
                fromComponent
            )
        }
    }

    /**
     * 使用远程小程序参数并预加载离线包
     *
     * @see startApplet
     * @see RemoteFinAppletRequest
     */
    private fun dispatchToRemoteWithPreload(
        context: Context,
        info: RemoteFinAppletRequest,
        callback: FinCallback<*>?,
        fromComponent: ComponentCallback?
    ) {
        // Installs the offline framework from offlineLibraryPath through the store, then hands
        // over to dispatchToRemote. The interval guard and callback registration therefore happen
        // only after the preload.
        val appId = info.appId
        val sequence = info.sequence
        // The type is derived for failure reports only: sequence 0 gives "release", and any other
        // value, including null, gives "review".
        val appType = if (sequence == 0) {
            "release"
        } else {
            "review"
        }
        val singleTask = info.isSingleTask
        val singleProcess = info.isSingleProcess
        var apiServer = info.apiServer
        // An empty api server is replaced by the first configured store's server, or "" when none
        // is configured. Only the preload and failure report use this value.
        if (apiServer.isEmpty()) {
            apiServer = finAppConfig.finStoreConfigs.firstOrNull()?.apiServer ?: ""
        }
        // The lookup itself still uses info.apiServer, so an empty value picks the default store.
        val store = getFinStore(info)
        if (store != null) {
            val libPath = info.offlineLibraryPath
            val appletPath = info.offlineAppletPath
            // startApplet routes here only when both offline paths are non-empty, which is what
            // the !! on libPath relies on.
            store.preload(
                context,
                apiServer,
                libPath!!,
                dispatchToRemoteWithPreload1(
                    store,
                    context,
                    appId,
                    appletPath,
                    info,
                    callback,
                    fromComponent
                )
            )
        } else {
            doOnAppletStartFail(
                context,
                info.from,
                null,
                appId,
                sequence ?: -1,
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                singleTask,
                singleProcess,
                callback,
                fromComponent != null
            )
        }
    }

    /**
     * 使用小程序二维码关联的类型参数打开小程序
     *
     * @see startApplet
     * @see DecryptFinAppletRequest
     */
    private fun dispatchToTrial(
        context: Context,
        info: DecryptFinAppletRequest,
        decryptInfo: StartAppletDecryptInfo,
        store: FinStore,
        callback: FinCallback<*>? = null,
        fromComponent: ComponentCallback? = null
    ) {
        // The store's config is set on the base FinAppInfo before the store starts the applet.
        val finAppInfo = info.toFinAppInfo()
        finAppInfo.finStoreConfig = store.finStoreConfig
        val from = finAppInfo.from

        val codeId = decryptInfo.codeId.orEmpty()
        // A blank app id takes the code id, so the store start always gets a non-blank id when the
        // code id was non-blank.
        var appId = decryptInfo.appId.orEmpty()
        if (appId.isBlank()) {
            appId = codeId
        }
        // The type is non-null here because dispatchToDecrypt calls this only after it has matched
        // "trial".
        store.start(
            context,
            from,
            appId,
            codeId,
            decryptInfo.sequence ?: -1,
            decryptInfo.type!!,
            R.string.fin_applet_code_id_is_invalid,
            dispatchToTrial1(context, finAppInfo, info, callback,
                fromComponent, appId, store, from, codeId, decryptInfo)
        )
    }

    /**
     * 使用管理端分享的小程序二维码打开小程序
     *
     * @see startApplet
     * @see DecryptFinAppletRequest
     */
    private fun dispatchToTrialFromManager(
        context: Context,
        info: DecryptFinAppletRequest,
        decryptInfo: StartAppletDecryptInfo,
        store: FinStore,
        callback: FinCallback<*>? = null,
        fromComponent: ComponentCallback? = null
    ) {
        // Unlike dispatchToTrial, no store config is put on a FinAppInfo before the start; the
        // callback builds its own base from the request.
        val codeId = decryptInfo.codeId.orEmpty()
        val appId = decryptInfo.appId.orEmpty()

        store.start(
            context,
            info.from,
            appId.ifBlank { codeId },
            codeId,
            decryptInfo.sequence ?: -1,
            decryptInfo.type!!,
            R.string.fin_applet_code_id_is_invalid,
            dispatchToTrialFromManager1(context, info, store, callback, fromComponent)
        )
    }

    /**
     * Used only for trial starts. The callback gets the detail text, while the error activity gets
     * both the title and the detail under the given id.
     */
    private fun doOnTrailAppletStartFail(
        context: Context,
        codeId: String,
        errCode: Int,
        errMsgResId: Int,
        detailErrMsgResId: Int,
        callback: FinCallback<*>?
    ) {
        // Both texts are read with context.getString and then have the applet text replacements
        // applied.
        val errMsg = context.getString(errMsgResId).replaceAppletText(finAppConfig.appletText)
        val detailErrMsg = context.getString(detailErrMsgResId).replaceAppletText(finAppConfig.appletText)
        callback?.onError(errCode, detailErrMsg)
        context.startFinAppletTypeInfoErrorActivity(
            codeId,
            Error(errCode, errMsg, detailErrMsg)
        )
    }

     /**
      * Sends every non-trial start failure to the caller and, unless the start came from a
      * component, opens the launcher's error page. It then records a failure event, which
      * recordAppletStartFailEvent keeps only for release applets.
      */
     internal fun doOnAppletStartFail(
        context: Context,
         from: Int,
        finStoreConfig: FinStoreConfig?,
        appId: String,
        sequence: Int,
        appType: String,
        apiServer: String,
        errCode: Int,
        errMsgResId: Int,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: FinCallback<*>?,
        fromComponent: Boolean
    ) {
        // The localized message gets the configured applet text replacements before it is
        // reported.
        val errMsg = context.getLocalResString(errMsgResId).replaceAppletText(finAppConfig.appletText)
        callback?.onError(errCode, errMsg)
        // Component starts only get the callback; other starts also launch an error page carrying
        // the same code and message.
        if (!fromComponent) {
            val finAppInfo = FinAppInfo()
            // A blank id is shown as "undefined", for example on decrypt and QR failures where no
            // id is known.
            finAppInfo.appId = if (appId.isBlank()) "undefined" else appId
            finAppInfo.appType = appType
            finAppInfo.sequence = sequence
            // Without a store config, a stand-alone config is built that uses apiServer in both of
            // its server-related positions.
            finAppInfo.finStoreConfig = finStoreConfig ?: FinStoreConfig(
                "",
                "",
                apiServer,
                apiServer,
                "",
                "",
                "",
                false
            )
            AppletLauncher.launch(
                context,
                finAppInfo,
                finError = Error(errCode, "", errMsg),
                singleTask = singleTask,
                singleProcess = singleProcess,
                finCallback = callback
            )
        }
        // Runs for component starts too, with the original id, even when it is blank.
        recordAppletStartFailEvent(appId, sequence, appType, apiServer, errMsg, from)
    }

    private fun getAppletExtInfoStore() = getStoreManager().appletExtInfoStore

    private fun getAppletStore() = getStoreManager().appletStore

    /**
     * Returns the store for a non-empty api server, or the default store for an empty one; it
     * returns null when nothing matches.
     */
    private fun getFinStore(info: RemoteFinAppletRequest): FinStore? {
        val store = if (info.apiServer.isNotEmpty()) {
            finStores.getStore(info.apiServer)
        } else {
            finStores.getDefaultStore()
        }
        return store
    }

    /**
     * Asks StoreManager for its instance on every call instead of caching it in a field.
     */
    private fun getStoreManager() = StoreManager.getOrCreateInstance(application, false)

    private fun getPrivacySettingStore() = getStoreManager().privacySettingStore

    /**
     * Only release applets produce a failure event; other types return before anything is
     * recorded.
     */
    private fun recordAppletStartFailEvent(appId: String, sequence: Int, appType: String, apiServer: String, errMsg: String, from: Int) {
        if (appType != "release") {
            return
        }
        eventRecorder.insertLabeledEvent(appId, "", sequence, false, "", "", apiServer, errMsg, System.currentTimeMillis(), from)
    }

    /**
     * 根据[IFinAppletRequest]的实现类来选择调用方式
     * [IFinAppletRequest]实现类之一:[RemoteFinAppletRequest]
     * [IFinAppletRequest]实现类之一:[LocalInterfaceFinAppletRequest]
     * [IFinAppletRequest]实现类之一:[LocalFinAppletRequest]
     * [IFinAppletRequest]实现类之一:[QrCodeFinAppletRequest]
     * [IFinAppletRequest]实现类之一:[DecryptFinAppletRequest]
     */
    fun startApplet(
        context: Context,
        request: IFinAppletRequest,
        callback: FinCallback<String>? = null,
        fromComponent: ComponentCallback? = null
    ) {
        // Starts before a successful SDK init fail at once with 11012, before any dispatch.
        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            callback?.onError(11012,
                context.getLocalResString(R.string.fin_applet_error_code_sdk_not_init))
            return
        }
        // A request of any other IFinAppletRequest type matches no branch and is dropped without a
        // callback.
        when (request) {
            is RemoteFinAppletRequest -> {
                // Both offline paths must be non-empty for the preload path; with only one of them
                // set, the plain remote start runs.
                if (request.offlineLibraryPath.isNotNullOrEmpty() &&
                    request.offlineAppletPath.isNotNullOrEmpty()
                ) {
                    dispatchToRemoteWithPreload(context, request, callback, fromComponent)
                } else {
                    dispatchToRemote(context, request, callback, fromComponent)
                }
            }
            is LocalInterfaceFinAppletRequest -> {
                dispatchToLocalInterface(context, request, callback)
            }
            is LocalFinAppletRequest -> {
                dispatchToLocal(context, request, callback)
            }
            is QrCodeFinAppletRequest -> {
                dispatchToQrCode(context, request, callback, fromComponent)
            }
            is DecryptFinAppletRequest -> {
                dispatchToDecrypt(context, request, callback, fromComponent)
            }
        }
    }

    /**
     * Launches an applet packaged in assets as a "temporary" applet under a fixed local store
     * config, with no store lookup and no interval guard.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo, singleTask: Boolean = false, singleProcess: Boolean = false, callback: FinCallback<*>?) {
        // Only one fixed host package name may call this; any other caller gets an
        // UnsupportedOperationException.
        if (context.packageName != "com.syvonix.finosprite") {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }
        // The check runs with both single flags false, while the launch below uses the caller's
        // flags; with a null store only the SDK level is checked.
        if (!checkBeforeStartApp(context, 0, appInfo.appId, appInfo.sequence, "temporary", null, singleTask = false, singleProcess = false, callback = callback, fromComponent = false)) {
            return
        }
        val sdkKey = finAppConfig.sdkKey
        val sdkSecret = finAppConfig.sdkSecret
        val apiPrefix = finAppConfig.apiPrefix
        val fingerprint = finAppConfig.sdkFingerprint
        // The type, path, version, framework version and md5 are overwritten on the caller's
        // FinAppInfo, so the object passed in comes back changed.
        appInfo.appType = "temporary"
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        appInfo.md5 = "localAssetsApplets"
        appInfo.finStoreConfig = FinStoreConfig(
                sdkKey,
                sdkSecret,
                "localAssetsApplets",
                "localAssetsApplets",
                apiPrefix,
                fingerprint,
                "MD5"
        )
        // Registered under the app id before launching, like the other direct launches.
        appletCallbacks[appInfo.appId] = callback
        AppletLauncher.launch(context, appInfo, singleTask = singleTask, singleProcess = singleProcess, finCallback = callback)
    }

    /**
     * Re-runs a trial applet from an existing FinAppInfo through its store. It has no SDK check,
     * no interval guard and no callback registration.
     */
    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo, singleTask: Boolean, singleProcess: Boolean, callback: FinCallback<*>? = null) {
        val from = finAppInfo.from
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val store = finStores.getStore(apiServer)
        // On a missing store the failure is reported with a null callback, so only the error page
        // shows it.
        if (store == null) {
            doOnAppletStartFail(context, from, null, finAppInfo.appId.orEmpty(), finAppInfo.sequence, "trial",
                    apiServer, 11002, R.string.fin_applet_applet_api_server_mismatched_message, singleTask, singleProcess, null, false)
        } else {
            // The FinAppInfo is the base for the launch, and the store's result overwrites its
            // ids, sequence, type and config.
            store.start(
                    context,
                    from,
                    finAppInfo.appId,
                    finAppInfo.codeId,
                    finAppInfo.sequence,
                    "trial",
                    R.string.fin_applet_code_id_is_invalid,
                    startTrialAppDirectly1(context, finAppInfo, singleTask, singleProcess, callback)
            )
        }
    }

    /**
     * An unknown api server returns without ever calling the callback.
     */
    internal fun checkLicenseConfig(apiServer: String, callback: IpcCallbacks) {
        val store = finStores.getStore(apiServer) ?: return
        val licenseConfigManager = store.getLicenseConfigManager()
        licenseConfigManager.checkLicense(object : LicenseConfigManager.OnFinishedListener {
            override fun onFinished(isPass: Boolean, isFromServer: Boolean) {
                val checkLicenseResult = CheckLicenseResult()
                // A server answer that refuses the license reports only isLicenseRequestSuccess
                // false; the other fields keep their defaults.
                if (isFromServer && !isPass) {
                    checkLicenseResult.isLicenseRequestSuccess = false
                    callback.onSuccess(gSon.toJson(checkLicenseResult))
                    return
                }
                // Every other outcome fills the URL validity, and the device flags only when
                // licensing is enabled, so a disabled license leaves them at their defaults.
                checkLicenseResult.isApiUrlValid = licenseConfigManager.isApiUrlValid()
                if (licenseConfigManager.isLicenseEnabled()) {
                    if (!licenseConfigManager.isAndroidDeviceEnabled()) {
                        checkLicenseResult.isAndroidDeviceEnable = false
                    }
                }
                if (licenseConfigManager.isLicenseEnabled()) {
                    if (!licenseConfigManager.isDeviceAllowed()) {
                        checkLicenseResult.isDeviceAllowed = false
                    }
                }
                // The store count check covers all stores, not just this one.
                checkLicenseResult.isAppStoreNumValid = finStores.isAppStoreNumValid()
                callback.onSuccess(gSon.toJson(checkLicenseResult))
            }
        })
    }

    /**
     * Asks every configured store to check its applets for updates.
     */
    fun intervalCheckForUpdates() {
        finStores.getAllStores().forEach {
            it.checkUpdates()
        }
    }

    /**
     * Removing before notifying makes each callback get at most one result; an unknown id does
     * nothing.
     */
    fun onAppletSuccess(appId: String) {
        appletCallbacks.remove(appId)?.onSuccess(null)
    }

    /**
     * Same removal rule as onAppletSuccess, so a later success for the same id finds nothing.
     */
    fun onAppletLoadFail(appId: String, code: Int, errMsg: String) {
        appletCallbacks.remove(appId)?.onError(code, errMsg)
    }

    /**
     * Clears cookies first. The applet ids are read before the applet store is cleared, so their
     * shared preferences can still be found and deleted. The applet files, the stored tables and
     * the framework folder are removed after that.
     */
    fun clearApplets() {
        PersistentCookieStore(application).clear()
        val applets = getAppletStore().loadAll().orEmpty().mapNotNull { it.id }
        deleteAppletSharedPrefs(applets)
        FileUtils2.deleteFile(StorageUtil.getAppletsRootDirectory(application))
        getAppletStore().clearAll()
        getPrivacySettingStore().clearAll()
        usedAppletStore.clearDefault()
        getAppletExtInfoStore().clearAll()
        FileUtils2.deleteFile(StorageUtil.getFrameworkRootDirectory(application))
    }

    /**
     * Every stored record with this id, across applet types, has its folders, archive and
     * per-applet stores deleted. The cookies, preferences and database rows are then removed once
     * by id.
     */
    fun removeUsedApplet(appId: String) {
        getAppletStore().loadAll()?.filter { it.id == appId }?.forEach {
            val storeName = it.finStoreName.orEmpty()
            val appletDir = StorageUtil.getAppletDirWithoutFramework(application, storeName, appId)
            FileUtils2.deleteFile(appletDir.absolutePath)
            val appletArchive = StorageUtil.getMiniAppArchive(application, storeName, appId)
            FileUtils2.deleteFile(appletArchive.absolutePath)
            val miniAppDirectory =
                StorageUtil.getMiniAppDirectory(
                    application,
                    storeName,
                    it.frameworkVersion.orEmpty(),
                    appId
                )
            FileUtils2.deleteFile(miniAppDirectory.absolutePath)
            StoreManager.clearStore(application, "backgroundfetch", it.apiUrl, appId)
            StoreManager.clearStore(application, "requestcache", it.apiUrl, appId)
        }
        val cookieStore = PersistentCookieStore(application)
        cookieStore.removeCookies(appId)
        deleteAppletSharedPrefs(listOf(appId))
        getAppletStore().deleteById(appId)
        getPrivacySettingStore().deleteById(appId)
        usedAppletStore.removeWhere { it.id == appId }
        getAppletExtInfoStore().deleteById(appId)
    }

    /**
     * Always asks the store to check expiration.
     */
    fun getApplet(appId: String, appType: FinAppletType): FinApplet? {
        return getAppletStore().findApplet(appId, appType, true)
    }

    /**
     * The applet's store config is the configured one whose apiServer equals the stored apiUrl;
     * when none matches it is set to null.
     */
    fun getAppInfo(
        appId: String,
        appType: FinAppletType,
        checkExpiration: Boolean
    ): FinAppInfo? {
        val applet = getAppletStore().findApplet(appId, appType, checkExpiration)
        return applet?.toFinAppInfo()?.also { info ->
            info.finStoreConfig =
                finAppConfig.finStoreConfigs.firstOrNull { itConfig ->
                    itConfig.apiServer == applet.apiUrl
                }
        }
    }

    /**
     * Only the release record counts, and only when it has been used at least once.
     */
    fun getUsedApplet(appId: String): FinApplet? {
        return getApplet(appId, FinAppletType.RELEASE)?.takeIf { it.numberUsed > 0 }
    }

    /**
     * Keeps the current user's entries that have a positive use count, and re-reads each from the
     * applet store as a release applet. Entries with no stored applet are dropped, and the rest
     * are sorted by finAppletComparator.
     */
    fun getUsedApplets(): List<FinApplet> {
        return usedAppletStore.loadDefault()?.filter { it.userId == finAppConfig.userId }
            ?.filter { it.numberUsed > 0 }
            ?.mapNotNull { getAppletStore().getApplet(it.id, FinAppletType.RELEASE) }
            ?.sortedWith(finAppletComparator)
        .orEmpty()
    }

    fun isUsedApplet(appId: String): Boolean {
        val applet = getAppletStore().getApplet(appId, FinAppletType.RELEASE)

        // A missing applet counts as zero uses.
        return (applet?.numberUsed ?: 0) > 0
    }

    fun getBindApplets(
        fetchBindAppletRequest: FetchBindAppletRequest,
        callback: FinCallback<FetchBindAppletResponse>
    ) {
        // The api server must match a configured store; otherwise the callback gets 11002 and no
        // request is sent.
        val store = finStores.getStore(fetchBindAppletRequest.apiServer)
        if (store == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletText(finAppConfig.appletText)
            )
            return
        }
        val api = StoreApiProvider.getV1Api()
        // The store config travels to the API as a JSON string.
        val finStoreConfig = gSon.toJson(store.finStoreConfig)
        val call = api.fetchBindApplets(
            finStoreConfig,
            fetchBindAppletRequest.appClass,
            fetchBindAppletRequest.appStatus.ordinal,
            fetchBindAppletRequest.containForbidden,
            fetchBindAppletRequest.pageNo,
            fetchBindAppletRequest.pageSize
        )
        // The request runs asynchronously, and its result reaches the callback through Retrofit's
        // callback.
        call.enqueue(object : Callback<ApiResponse<FetchBindAppletResponse>> {
            override fun onResponse(
                call: Call<ApiResponse<FetchBindAppletResponse>>,
                response: Response<ApiResponse<FetchBindAppletResponse>>
            ) {
                if (response.isSuccessful()) {
                    // Each returned item is stamped with the requested api server. A missing body
                    // gives onSuccess(null).
                    val result = response.body()?.data?.also {
                        it.items?.forEach { item ->
                            item.apiServer = fetchBindAppletRequest.apiServer
                        }
                    }
                    callback.onSuccess(result)
                } else {
                    // Non-2xx responses are converted into a local code and message by ApiError.
                    val error = ApiError.convert(response)
                    callback.onError(
                        error.getErrorLocalCode(application),
                        error.getErrorMsg(application)
                    )
                }
            }

            override fun onFailure(
                call: Call<ApiResponse<FetchBindAppletResponse>>,
                t: Throwable
            ) {
                // Transport failures always report 12000 with the network error text, whatever the
                // Throwable was.
                callback.onError(
                    12000,
                    application.getLocalResString(R.string.fin_applet_error_code_net_work_error)
                )
            }
        })
    }

    fun getFavoriteApplets(
        favoriteAppletListRequest: FavoriteAppletListRequest,
        callback: FinCallback<FavoriteAppletListResp>
    ) {
        val store = finStores.getStore(favoriteAppletListRequest.apiServer)
        if (store == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                        .replaceAppletText(finAppConfig.appletText)
            )
            return
        }
        var userId = finAppConfig.userId
        // Favorites need a user id; an empty one fails with 9002 before any request.
        if (userId.isEmpty()) {
            callback.onError(
                9002,
                application.getLocalResString(R.string.fin_applet_error_code_invalid_param, "userId")
            )
            return
        }

        val finStoreConfig = store.finStoreConfig
        val encryptUserId = finStoreConfig.encryptUserId
        // When the store asks for encrypted user ids, the SM-encoded id is sent and the plain one
        // is blanked; otherwise the reverse. Exactly one of the two is non-empty.
        val encryptedUserId = if (encryptUserId) {
            SdkCoreHolder.instance.encodeContentBySM(userId)
        } else {
            ""
        }
        userId = if (encryptUserId) {
            ""
        } else {
            userId
        }

        val api = StoreApiProvider.getV1Api()
        val storeConfig = gSon.toJson(finStoreConfig)
        val call = api.fetchFavoriteApplets(
            storeConfig,
            userId,
            encryptedUserId,
            favoriteAppletListRequest.pageNo,
            favoriteAppletListRequest.pageSize
        )
        call.enqueue(object : Callback<ApiResponse<FavoriteAppletListResp>> {
            override fun onResponse(
                call: Call<ApiResponse<FavoriteAppletListResp>>,
                response: Response<ApiResponse<FavoriteAppletListResp>>
            ) {
                if (response.isSuccessful()) {
                    val result = response.body()?.data
                    // The response is given back the same user id form that was sent, so the
                    // caller knows which field to read.
                    result?.let {
                        it.encryptUserId = encryptUserId
                        if (encryptUserId) {
                            it.userIdEnc = encryptedUserId
                        } else {
                            it.userId = userId
                        }
                    }
                    callback.onSuccess(result)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(
                            error.getErrorLocalCode(application),
                            error.getErrorMsg(application)
                    )
                }
            }

            override fun onFailure(
                    call: Call<ApiResponse<FavoriteAppletListResp>>,
                    t: Throwable
            ) {
                callback.onError(
                        12000,
                        application.getLocalResString(R.string.fin_applet_error_code_net_work_error)
                )
            }
        })
    }

    /**
     * Moves a waiting callback from a code id to the app id the store resolved. If no entry exists
     * under the code id, a null entry is stored under the app id. Equal ids change nothing.
     */
    fun updateAppletId(codeId: String, appletId: String) {
        if (codeId != appletId) {
            // For example, codeId "c1" with appletId "a1": the callback under "c1" now sits under
            // "a1", and "c1" is removed.
            appletCallbacks[appletId] = appletCallbacks[codeId]
            appletCallbacks.remove(codeId)
        }
    }

    /**
     * Downloads with the framework included by default.
     */
    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        downloadApplets(
            context,
            apiServer,
            appIds,
            true,
            callback
        )
    }

    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        isLoadFramework: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        val finStore = finStores.getStore(apiServer)
        val errMsg = { context.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).orDefault() }
        if (finStore == null) {
            callback.onError(11002, errMsg())
            return
        }
        // When framework info is already stored, the download is started on the calling thread;
        // otherwise it is started inside runAsync.
        if (FrameworkStore.loadFrameworkInfo(context, finStore.finStoreConfig.storeName) != null) {
            finStore.downloadApplets(context, appIds, isLoadFramework, callback)
        } else {
            runAsync {
                finStore.downloadApplets(context, appIds, isLoadFramework, callback)
            }
        }
    }

    /**
     * 获取搜索结果小程序list
     */
    fun searchApplets(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        // Same store check and error as the other store API calls.
        val store = finStores.getStore(searchAppletRequest.apiServer)
        if (store == null) {
            callback.onError(
                11002,
                application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletText(finAppConfig.appletText)
            )
            return
        }
        val api = StoreApiProvider.getV1Api()
        val finStoreConfig = gSon.toJson(store.finStoreConfig)
        val call = api.searchApplet(
            finStoreConfig,
            searchAppletRequest.text
        )
        call.enqueue(object : Callback<ApiResponse<SearchAppletResponse>> {
            override fun onResponse(
                call: Call<ApiResponse<SearchAppletResponse>>,
                response: Response<ApiResponse<SearchAppletResponse>>
            ) {
                if (response.isSuccessful()) {
                    // The !! throws if a successful response has no body.
                    val result = response.body()!!.data
                    callback.onSuccess(result)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(
                        error.getErrorLocalCode(application),
                        error.getErrorMsg(application)
                    )
                }
            }

            override fun onFailure(
                call: Call<ApiResponse<SearchAppletResponse>>,
                t: Throwable
            ) {
                callback.onError(
                    12000,
                    application.getLocalResString(R.string.fin_applet_error_code_net_work_error)
                )
            }
        })
    }

    /**
     * 通过小程序码查询小程序信息
     */
    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>) {
        // Sends the QR content and the JSON store config to the store API and returns the parsed
        // applet info, which may be null.
        val store = finStores.getStore(apiServer)
        if (store == null) {
            callback.onError(11002,
                    application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }
        val api = StoreApiProvider.getV1Api()
        val finStoreConfig = gSon.toJson(store.finStoreConfig)
        val call = api.parseWXQrCode(finStoreConfig, qrCode)
        call.enqueue(object : Callback<ApiResponse<ParsedAppletInfo>> {
            override fun onResponse(call: Call<ApiResponse<ParsedAppletInfo>>, response: Response<ApiResponse<ParsedAppletInfo>>) {
                if (response.isSuccessful()) {
                    val result = response.body()?.data
                    callback.onSuccess(result)
                } else {
                    val error = ApiError.convert(response)
                    callback.onError(error.getErrorLocalCode(application), error.getErrorMsg(application))
                }
            }

            override fun onFailure(call: Call<ApiResponse<ParsedAppletInfo>>, t: Throwable) {
                callback.onError(12000, application.getLocalResString(R.string.fin_applet_error_code_net_work_error))
            }
        })
    }

    /**
     * Runs each store's license check with no listener, so the results are only kept inside the
     * stores.
     */
    fun checkLicenseConfigWhenInit() {
        finStores.getAllStores().forEach {
            val licenseConfigManager = it.getLicenseConfigManager()
            licenseConfigManager.checkLicense()
        }
    }

    /**
     * A reporter is created, registered and checked once per configured store.
     */
    fun checkPrivateApmReportWhenInit() {
        finStores.getAllStores().forEach {
            val privateReporter = PrivateReporter(application, finAppConfig, it)
            privateReporter.registerReporter()
            privateReporter.checkReport()
        }
    }

    /**
     * The stored release record is preferred, with the running process as fallback for store name
     * and framework version; with neither there is no path. The result ends with a separator.
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val applet = getAppletStore().getApplet(appId, FinAppletType.RELEASE)
        val process = AppletProcessManager.getProcessInfo(appId)
        if (applet == null && process == null) {
            return null
        }
        return StorageUtil.getMiniAppSourceDir(
            context,
            applet?.finStoreName ?: process?.getFinStoreName().orEmpty(),
            applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(),
            appId
        ).absolutePath + File.separator
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        return getAppletTempPath(context, appId, FinAppletType.RELEASE)
    }

    /**
     * Same lookup rule as getAppletSourcePath, but with the given type, returning the temp folder
     * used for writes.
     */
    fun getAppletTempPath(context: Context, appId: String, finAppletType: FinAppletType): String? {
        val applet = getAppletStore().getApplet(appId, finAppletType)
        val process = AppletProcessManager.getProcessInfo(appId)
        if (applet == null && process == null) {
            return null
        }
        return AppletTempDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId).getDirForWrite().absolutePath + File.separator
    }

    fun getAppletUserDataPath(context: Context, appId: String): String? {
        return getAppletUserDataPath(context, appId, FinAppletType.RELEASE)
    }

    /**
     * Same lookup rule, returning the user-data folder used for writes.
     */
    fun getAppletUserDataPath(context: Context, appId: String, appletType: FinAppletType): String? {
        val applet = getAppletStore().getApplet(appId, appletType)
        val process = AppletProcessManager.getProcessInfo(appId)
        if (applet == null && process == null) {
            return null
        }
        return AppletUsrDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId).getDirForWrite().absolutePath + File.separator
    }

    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String): String? {
        return getFinFileAbsolutePath(context, appId, finFilePath, FinAppletType.RELEASE)
    }

    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String, finAppletType: FinAppletType): String? {
        FLog.d(TAG, "getFinFileAbsolutePath finFilePath:" + finFilePath)
        val applet = getAppletStore().getApplet(appId, finAppletType)
        val process = AppletProcessManager.getProcessInfo(appId)
        if (applet == null && process == null) {
            return null
        }

        if (!(finFilePath.startsWith("finfile://usr/") || finFilePath.startsWith("finfile://tmp_") || finFilePath.startsWith("finfile://store_"))) {
            FLog.d(TAG, "getFinFileAbsolutePath finFilePath invalid")
            return null
        }

        val subName: String = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring("finfile://usr/".length)
        } else {
            finFilePath.substring("finfile://".length)
        }

        FLog.d(TAG, "getFinFileAbsolutePath subName:" + subName)
        if (TextUtils.isEmpty(subName)) {
            return null
        }

        // The prefix also chooses the folder provider, fed from the stored record or from the
        // running process.
        val abstractDirProvider: AbsAppletDirProvider =
            if (finFilePath.startsWith("finfile://usr/")) {
                AppletUsrDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId)
            } else if (finFilePath.startsWith("finfile://tmp_")) {
                AppletTempDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId)
            } else {
                AppletStoreDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId)
            }

        val file = abstractDirProvider.getFileCompat(subName)
        val filePath = file.absolutePath
        if (TextUtils.isEmpty(filePath)) {
            FLog.d(TAG, "getFinFileAbsolutePath filePath is empty")
            return null
        }

        return filePath
    }

    /**
     * Like getFinFileAbsolutePath, but it returns the parent folder of the resolved file joined
     * with the URI's file name, so the file itself need not exist.
     */
    fun getFinFileAbsolutePathCanNoExist(context: Context, appId: String, finFilePath: String): String? {
        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath:" + finFilePath)
        val applet = getAppletStore().getApplet(appId, FinAppletType.RELEASE)
        val process = AppletProcessManager.getProcessInfo(appId)
        if (applet == null && process == null) {
            return null
        }

        if (!(finFilePath.startsWith("finfile://usr/") || finFilePath.startsWith("finfile://tmp_") || finFilePath.startsWith("finfile://store_"))) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist finFilePath invalid")
            return null
        }

        val subName: String = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring("finfile://usr/".length)
        } else {
            finFilePath.substring("finfile://".length)
        }

        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist subName:" + subName)
        if (TextUtils.isEmpty(subName)) {
            return null
        }

        // The name comes from the original URI, not from the resolved file.
        val fileName = finFilePath.getFileName()

        if (fileName.isNullOrEmpty()) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist fileName is empty")
            return null
        }

        val resDir: String?
        if (finFilePath.startsWith("finfile://usr/")) {
            val abstractDirProvider: AbsAppletDirProvider = AppletUsrDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId)
            val file = abstractDirProvider.getFileCompat(subName)
            // The parent must exist as a path component, or the !! throws; only the user folder is
            // created when missing.
            resDir = file.parent!! + File.separator
            //create dir if not exists
            val resFile = File(resDir)
            if (!resFile.exists()) {
                // A failed mkdirs is only logged; the path is still returned.
                val created = resFile.mkdirs()
                if (created) {
                    FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir success")
                } else {
                    FLog.d(TAG, "getFinFileAbsolutePathCanNoExist create dir fail")
                }
            }
        } else if (finFilePath.startsWith("finfile://tmp_")) {
            val abstractDirProvider: AbsAppletDirProvider = AppletTempDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId)
            val file = abstractDirProvider.getFileCompat(subName)
            resDir = file.parent!! + File.separator
        } else {
            val abstractDirProvider: AbsAppletDirProvider = AppletStoreDirProvider(context, applet?.finStoreName ?: process?.getFinStoreName().orEmpty(), applet?.frameworkVersion ?: process?.getFrameworkVersion().orEmpty(), appId)
            val file = abstractDirProvider.getFileCompat(subName)
            resDir = file.parent!! + File.separator
        }

        if (TextUtils.isEmpty(resDir)) {
            FLog.d(TAG, "getFinFileAbsolutePathCanNoExist resDir is empty")
            return null
        }

        val finFileAbsolutePathCanNoExist = resDir + fileName

        FLog.d(TAG, "getFinFileAbsolutePathCanNoExist return " + finFileAbsolutePathCanNoExist)
        return finFileAbsolutePathCanNoExist
    }

    fun generateFinFilePath(filePath: String, pathType: FinFilePathType): String? {
        if (TextUtils.isEmpty(filePath)) {
            return null
        }
        val hash = HashUtils.hash(filePath)
        val fileType = filePath.fileExtension()
        var fileUri: String = filePath
        when (pathType) {
            FinFilePathType.USR -> {
                fileUri = "finfile://usr/$filePath"
            }
            FinFilePathType.TMP -> {
                fileUri = "finfile://tmp_$hash"
                if (fileType.isNotEmpty()) {
                    fileUri = "$fileUri.$fileType"
                }
            }
            FinFilePathType.STORE -> {
                fileUri = "finfile://store_$hash"
                if (fileType.isNotNullOrEmpty()) {
                    fileUri = "$fileUri.$fileType"
                }
            }
        }
        return fileUri
    }

    /**
     * What a store start hands over is launched: its applet (id, code id, sequence, type, store) on
     * top of base, the request's own information. A component start gets the applet's information
     * as JSON instead of an activity, and shows it itself. A store refusal goes to the caller.
     */
    private fun storeStartCallback(
        context: Context,
        base: FinAppInfo,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ): FinCallback<FinAppInfo> = object : FinSimpleCallback<FinAppInfo>() {
        // Only these five fields are taken from the store's result; everything else on the base,
        // such as start parameters and from, stays as the request set it.
        override fun onSuccess(result: FinAppInfo) {
            base.appId = result.appId
            base.codeId = result.codeId
            base.sequence = result.sequence
            base.appType = result.appType
            base.finStoreConfig = result.finStoreConfig
            // For component starts, the filled FinAppInfo goes back as JSON through the callback
            // and nothing is launched.
            if (componentCallback != null) {
                @Suppress("UNCHECKED_CAST")
                (callback as? FinCallback<String>)?.onSuccess(gSon.toJson(base))
                return
            }
            AppletLauncher.launch(
                context,
                base,
                singleTask = singleTask,
                singleProcess = singleProcess,
                finCallback = callback
            )
        }

        override fun onError(code: Int, error: String?) {
            if (callback != null) {
                // Every waiting entry holding this exact callback is removed, whichever key it
                // sits under, before the error is passed on.
                appletCallbacks.entries.removeAll { it.value === callback }
            }
            callback?.onError(code, error)
        }
    }

    /**
     * The base is built fresh from the request, so the store's result is the only source of ids
     * and config.
     */
    private fun dispatchToDecrypt1(
        context: Context,
        info: DecryptFinAppletRequest,
        store: FinStore,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) = storeStartCallback(context, info.toFinAppInfo(), info.isSingleTask, info.isSingleProcess, callback, componentCallback)

    /**
     * Same construction as dispatchToDecrypt1, used for the code-id types.
     */
    private fun dispatchToDecrypt2(
        context: Context,
        info: DecryptFinAppletRequest,
        store: FinStore,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) = storeStartCallback(context, info.toFinAppInfo(), info.isSingleTask, info.isSingleProcess, callback, componentCallback)

    /**
     * The base is the FinAppInfo that dispatchToRemote already built from the request.
     */
    private fun dispatchToRemote1(
        context: Context,
        finAppInfo: FinAppInfo,
        store: FinStore,
        info: RemoteFinAppletRequest,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback?
    ) = storeStartCallback(context, finAppInfo, info.isSingleTask, info.isSingleProcess, callback, componentCallback)

    /**
     * The base already carries the store config set in dispatchToTrial; the store's result
     * overwrites it.
     */
    private fun dispatchToTrial1(
        context: Context,
        finAppInfo: FinAppInfo,
        info: DecryptFinAppletRequest,
        callback: FinCallback<*>?,
        fromComponent: ComponentCallback?,
        appId: String,
        store: FinStore,
        from: Int,
        codeId: String,
        decryptInfo: StartAppletDecryptInfo
    ) = storeStartCallback(context, finAppInfo, info.isSingleTask, info.isSingleProcess, callback, fromComponent)

    /**
     * The base is a fresh FinAppInfo from the request.
     */
    private fun dispatchToTrialFromManager1(
        context: Context,
        info: DecryptFinAppletRequest,
        store: FinStore,
        callback: FinCallback<*>?,
        fromComponent: ComponentCallback?
    ) = storeStartCallback(context, info.toFinAppInfo(), info.isSingleTask, info.isSingleProcess, callback, fromComponent)

    /**
     * No component callback, so a successful start always launches.
     */
    private fun startTrialAppDirectly1(
        context: Context,
        finAppInfo: FinAppInfo,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: FinCallback<*>?
    ) = storeStartCallback(context, finAppInfo, singleTask, singleProcess, callback, null)

    /**
     * A QR code of a configured store goes on as a start with its encrypted information; any other
     * code fails the start.
     */
    private fun dispatchToQrCode1(
        context: Context,
        qrCode: String,
        info: QrCodeFinAppletRequest,
        callback: FinCallback<*>?,
        fromComponent: ComponentCallback?
    ) = object : FinAppletInfoDecryptor.QrCodeCallback {
        // The new request keeps the QR request's origin, task and process flags and start
        // parameters, then takes the full decrypt path.
        override fun onDecrypted(finStoreConfig: FinStoreConfig, encryptedInfo: String) {
            val request = IFinAppletRequest.fromDecrypt(encryptedInfo).apply {
                from = info.from
                isSingleTask = info.isSingleTask
                isSingleProcess = info.isSingleProcess
                startParams = info.startParams
            }
            dispatchToDecrypt(context, request, callback, fromComponent)
        }

        override fun onError(errorCode: Int, errorRes: Int) {
            FLog.d(TAG, "QR code refused: $qrCode")
            // No id or type is known for a refused code, so the error page shows "undefined" and
            // no event is recorded.
            doOnAppletStartFail(
                context, info.from, null, "", -1, "", "", errorCode, errorRes,
                info.isSingleTask, info.isSingleProcess, callback, fromComponent != null
            )
        }
    }

    /**
     * Once the offline framework is in place the start goes on as a plain remote start; a framework
     * that cannot be put in place fails it (13006).
     */
    private fun dispatchToRemoteWithPreload1(
        store: FinStore,
        context: Context,
        appId: String,
        appletPath: String?,
        info: RemoteFinAppletRequest,
        callback: FinCallback<*>?,
        fromComponent: ComponentCallback?
    ) = object : InstallCallback {
        override fun onSuccess() {
            // Posted to the main thread, so the remote start runs there whichever thread reported
            // the install.
            MainThreadHandler.post(Runnable { dispatchToRemote(context, info, callback, fromComponent) })
        }

        override fun onFailure() {
            FLog.d(TAG, "offline framework of $appId not installed (applet package $appletPath)")
            // The type follows the same rule as dispatchToRemoteWithPreload: sequence 0 gives
            // "release", anything else "review".
            doOnAppletStartFail(
                context, info.from, store.finStoreConfig, appId, info.sequence ?: -1,
                if (info.sequence == 0) "release" else "review", store.finStoreConfig.apiServer,
                13006, R.string.fin_applet_framework_unzip_failed,
                info.isSingleTask, info.isSingleProcess, callback, fromComponent != null
            )
        }
    }

    /**
     * Unpacks the local applet's package (path) into its source folder, unless appletUseCache lets
     * the copy unpacked before stand, then starts it; a package that does not unpack fails with
     * 13004.
     */
    private fun dispatchToLocal3(
        path: String?,
        doStartApplet: (Int, Int) -> Unit,
        frameworkPath: String?,
        finAppInfo: FinAppInfo,
        context: Context,
        appId: String,
        password: String?,
        appletUseCache: Boolean?,
        doStart: () -> Unit
    ): () -> Unit = {
        val storeName = finAppInfo.finStoreConfig.storeName
        val frameworkVersion = finAppInfo.frameworkVersion.orEmpty()
        val sourceDir = StorageUtil.getMiniAppSourceDir(context, storeName, frameworkVersion, appId)
        if (appletUseCache == true && sourceDir.isDirectory &&
            StorageUtil.getUnzippedInfo(context, storeName, frameworkVersion, appId) != null
        ) {
            // The cached copy is reused only when appletUseCache is true, the source folder exists
            // and unpack info has been recorded.
            doStart()
        } else {
            FLog.d(TAG, "unpacking local applet $appId from $path (framework $frameworkPath)")
            // The folder is emptied and the package unpacked off the main thread. Without a given
            // password, the hash of "miniprogram" followed by the app id is used.
            runAsync {
                FileUtils2.deleteFile(sourceDir.path)
                val zipPassword = password ?: HashUtils.hash("miniprogram$appId")
                if (ZipUtils.unzip(path.orEmpty(), sourceDir.absolutePath, zipPassword, null, null)) {
                    // Recording the unpack info lets the next start reuse the cache and lets the
                    // version check in dispatchToLocal compare versions.
                    StorageUtil.saveUnzippedInfo(
                        context, storeName, frameworkVersion, appId,
                        FinAppUnzippedInfo(appId, finAppInfo.appType.orEmpty(), finAppInfo.appVersion.orEmpty(), "", "", false)
                    )
                    MainThreadHandler.post(Runnable { doStart() })
                } else {
                    // Both outcomes are posted back to the main thread; a failed unpack reports
                    // 13004.
                    MainThreadHandler.post(Runnable { doStartApplet(13004, R.string.fin_applet_unzip_failed) })
                }
            }
        }
    }

    /**
     * After the local framework is synced: the applet starts (from what is unpacked, or from its
     * package); a framework that does not unpack fails the start with 13006.
     */
    private fun dispatchToLocal5(
        path: String?,
        doStart: () -> Unit,
        startWithAppletPath: () -> Unit,
        doStartApplet: (Int, Int) -> Unit
    ) = LocalFrameworkSyncManager.ResultCallback { result ->
        if (!result) {
            // A failed framework sync reports 13006 and nothing is started.
            doStartApplet(13006, R.string.fin_applet_framework_unzip_failed)
        } else if (path == null) {
            doStart()
        } else {
            startWithAppletPath()
        }
    }

    /**
     * Deletes every shared-preferences file whose name starts with one of the ids; the prefix
     * match is case-sensitive, so id "ab" also matches "abc.xml".
     */
    private fun deleteAppletSharedPrefs(ids: List<String>?) {
        if (ids.isNullOrEmpty()) {
            return
        }
        // From Android N the data folder is read directly; before that it is found as the parent
        // of the cache folder.
        val sharedPrefsDirs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File(application.dataDir, "shared_prefs")
        } else {
            File(application.cacheDir.parentFile, "shared_prefs")
        }
        val appletSharedPrefsFiles = sharedPrefsDirs.listFiles()?.filter { file ->
            ids.any { id -> file.name.startsWith(id, ignoreCase = false) }
        }
        appletSharedPrefsFiles?.forEach {
            // The ".xml" suffix is removed to get the preferences name, and the contents are
            // cleared through the API. The file is then deleted with deleteSharedPreferences on N
            // and later, or removed directly on older versions.
            val prefsName = it.name.replace(".xml", "", ignoreCase = true)
            application.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS)
                .edit()
                .clear()
                .apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                application.deleteSharedPreferences(prefsName)
            } else {
                it.delete()
            }
        }
    }
}
