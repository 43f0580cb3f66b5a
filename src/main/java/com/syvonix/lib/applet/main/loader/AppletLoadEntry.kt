/*
 * Decides, on each load, reload or retry call, whether an applet can start from its stored copy or
 * must go through a download state. Both the normal path and the crypt-or-direct path look up the
 * stored applet and copy its framework fields into the shared app info. They then run isCacheStale
 * and needsDownload. A missing applet, or either check returning true, moves the state manager to
 * an initial, prepare or launching state. Otherwise startApplet runs the stored copy and hands the
 * matching state object an update check.
 */
package com.syvonix.lib.applet.main.loader

import android.app.Activity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.download.StoreAppletLoader
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.launch.InitialLoadState
import com.syvonix.lib.applet.main.launch.LaunchingState
import com.syvonix.lib.applet.main.launch.PrepareState
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.StorageUtil

class AppletLoadEntry(private val activity: Activity, private val host: Host, private val eventCallback: AppletEventCallback) : AppletLoader {

    /**
     * Read once from the host; the load paths write framework fields into this same object, so
     * later checks and states see them.
     */
    private val appInfo: FinAppInfo = host.finAppInfo

    private fun getAppletStorage(): FinAppDownloader {
        return getHostController().finAppDownloader
    }

    private fun getHostController(): AppletEvents {
        return host.appletEvents
    }

    private fun getLoadController(): AppletStateManager {
        return getHostController().finAppletStateManager
    }

    override fun onNormalLoad() {
        loadNormalApplet()
    }

    private fun loadNormalApplet() {
        // Clears this app id's cache before the lookup; onCryptOrDirectLoad skips this step
        // because it calls loadCryptOrDirect directly.
        AppletCache.clearCache(appInfo.appId)

        val applet = getAppletStorage().findApplet(appInfo.appId, appInfo.appType)
        var loadResult = true
        if (applet != null) {
            // Copied before the checks run, because needsDownload reads appInfo.frameworkVersion
            // to find the unzipped record.
            appInfo.frameworkVersion = applet.frameworkVersion
            appInfo.frameworkInfo = applet.frameworkInfo
        }
        if (applet == null || isCacheStale(applet, appInfo) || needsDownload(applet, appInfo)) {
            FLog.d("FinAppletLoadEntry", "loadNormalDownloadApplet, load without cache")
            getLoadController().enterInitialLoadState(eventCallback)
        } else {
            FLog.d("FinAppletLoadEntry", "loadNormalDownloadApplet, load with cache")

            val packageManager = host.finContext.packageManager
            val packages = applet.packages
            // Here loadResult only decides whether the caches below are cleared; startApplet runs
            // whatever it turns out to be.
            if (packages.isNullOrEmpty()) {
                if (applet.ftpkgUrl.isNotEmpty()) {
                    loadResult = packageManager.getStreamLoadDir().exists()
                    if (loadResult) {
                        AppletCache.clearAllCache()
                        AppletCache.removeCache(appInfo.appId, true)
                    }
                }
            } else if (packages[0].ftpkgUrl.isNotEmpty()) {
                // One package with a cache file is enough: with two packages and only the second
                // cached, the result is true.
                loadResult = packages.any {
                    val namedFile = packageManager.getPackageCacheFile(it.name)
                    namedFile.exists()
                }
                if (loadResult) {
                    AppletCache.clearAllCache()
                    AppletCache.removeCache(appInfo.appId, true)
                }
            }

            startApplet(applet, appInfo, InitialLoadState(host, eventCallback))
        }
    }

    override fun onClose() {
        closeApplet()
    }

    override fun closeApplet() {
        // Marks the host as closing, hides the capsule buttons only for an AppHost, then clears
        // the loading and launching flags.
        host.setClosing(true)
        if (host is AppHost) {
            host.capsuleView.setButtonsVisible(false, !host.isTransitionCloseButtonHidden())
        }
        getHostController().setLoading(false, false)
        getHostController().setLaunching(false)
    }

    override fun onNormalReload() {
        loadNormalApplet()
    }

    override fun onCryptRetry() {
        loadCryptApplet()
    }

    override fun onNormalRetry() {
        loadNormalApplet()
    }

    override fun onCryptLoad() {
        loadCryptApplet()
    }

    override fun onDirectLoad() {
        loadCryptApplet()
    }

    override fun onCryptOrDirectLoad() {
        // Uses the crypt path, and so the prepare state, when the app comes from the manager or
        // the host is a component; otherwise it uses the launching state.
        loadCryptOrDirect(appInfo.isFromManager() || host.isComponent)
    }

    private fun startApplet(app: FinApplet, appInfo: FinAppInfo, update: InitialLoadState) {
        // Stops before any loading flag is set and shows error 11013, with the applet's project
        // type in the message.
        if (StoreAppletLoader.isWrongProjectType(host.isComponent, appInfo._componentAllowLoadApplet, app)) {
            getLoadController().enterErrorPageState(Error(11013, "", activity.getString(R.string.fat_incorrect_project_type, app.projectType)), false)
            return
        }

        val loadingCallback = FinAppProcessClient.appletLoadingCallback
        if (loadingCallback != null) {
            val finAppInfo = app.toFinAppInfo()
            // Shown only when a callback is registered and it accepts the app info built from the
            // stored applet; runOnUiThread places the call on the UI thread.
            if (loadingCallback.shouldShowCustomContent(finAppInfo)) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        loadingCallback.showCustomContent(finAppInfo, activity, FinAppProcessClient.AppletCustomContentHandler())
                    }
                })
            }
        }

        getHostController().setLoading(true)
        getLoadController().enterDownloadedAppletState(app, eventCallback)
        // While the stored copy runs, the store is asked for a newer version as this load path asks.
        update.checkUpdate(app)
    }

    private fun needsDownload(applet: FinApplet, appInfo: FinAppInfo): Boolean {
        val packageManager = host.finContext.packageManager
        val packages = applet.packages
        // Single-package case: true only when ftpkgUrl is set and the stream load directory is
        // missing. An empty ftpkgUrl gives false.
        var loadResult = false
        if (packages.isNullOrEmpty()) {
            loadResult = applet.ftpkgUrl.isNotEmpty()
            if (loadResult) {
                loadResult = !packageManager.getStreamLoadDir().exists()
            }
            // Offline web package: compare against the already unzipped copy
            if (!loadResult && applet.isOfflineWeb()) {
                val unzippedInfo = StorageUtil.getUnzippedInfo(
                    activity,
                    appInfo.finStoreConfig.storeName,
                    appInfo.frameworkVersion,
                    appInfo.appId
                )
                // Forces a download when either the type or the SHA-256 differs from the
                // unzipped record. With no record, nothing is forced.
                if (unzippedInfo != null && (unzippedInfo.appType != applet.appletType || unzippedInfo.appFtpkgSha256 != applet.ftpkgSha256.orEmpty())) {
                    return true
                }
            }
        } else if (packages[0].ftpkgUrl.isNotEmpty()) {
            // Only the first package's URL selects this branch. The result is true only when no
            // package has a cache file or a storage file; three packages with one stored gives
            // false.
            loadResult = !packages.any {
                if (packageManager.getPackageCacheFile(it.name).exists()) {
                    return@any true
                }
                if (packageManager.getPackageStorageFile(it.name).exists()) {
                    return@any true
                }
                false
            }
        }

        return loadResult
    }

    private fun isCacheStale(applet: FinApplet, appInfo: FinAppInfo): Boolean {
        // A forced update always counts as stale, even for a local-interface applet, because this
        // check runs first.
        if (appInfo.isForceUpdate()) {
            return true
        }
        if (appInfo.isLocalInterfaceApplet()) {
            return false
        }

        var loadResult = false
        // For temporary, remote-debug and review types, a sequence mismatch marks the copy stale;
        // for example, sequence 3 requested against 4 stored gives true.
        if (appInfo.appType == FinAppletType.TEMPORARY.value || appInfo.appType == FinAppletType.REMOTE_DEBUG.value || appInfo.appType == FinAppletType.REVIEW.value
        ) {
            loadResult = appInfo.sequence != applet.sequence
        }

        if (!loadResult) {
            // Trial and development types compare codeId instead; any other type gives false.
            if (appInfo.appType == FinAppletType.TRIAL.value || appInfo.appType == FinAppletType.DEVELOPMENT.value) {
                loadResult = appInfo.codeId != applet.codeId
            }
        }
        return loadResult
    }

    private fun loadCryptOrDirect(crypt: Boolean) {
        val applet = getAppletStorage().findApplet(appInfo.appId, appInfo.appType)
        if (applet != null) {
            appInfo.frameworkVersion = applet.frameworkVersion
            appInfo.frameworkInfo = applet.frameworkInfo
        }
        if (applet == null || isCacheStale(applet, appInfo) || needsDownload(applet, appInfo)) {
            FLog.d("FinAppletLoadEntry", "loadCryptOrDirectDownloadApplet, crypt:$crypt, load without cache")
            // When crypt is true, fresh loads enter the prepare state; otherwise they enter the
            // launching state.
            if (crypt) {
                getLoadController().enterPrepareState(eventCallback)
            } else {
                getLoadController().enterLaunchingState(eventCallback)
            }
        } else {
            FLog.d("FinAppletLoadEntry", "loadCryptOrDirectDownloadApplet, crypt:$crypt, load whit cache")
            // The same flag picks the update-check object; both state classes are accepted where
            // startApplet expects an InitialLoadState.
            startApplet(applet, appInfo, if (crypt) PrepareState(host, eventCallback) else LaunchingState(host, eventCallback))
        }
    }

    private fun loadCryptApplet() {
        AppletCache.clearCache(appInfo.appId)
        loadCryptOrDirect(true)
    }
}
