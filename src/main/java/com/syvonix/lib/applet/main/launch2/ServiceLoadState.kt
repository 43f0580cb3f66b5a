/*
 * Starts loading the applet's service layer unless it is already ready. Package-based applets load
 * from the package, and the call is skipped while a load is already in progress. Otherwise
 * service.html is looked up in the applet's source directory and copied in if it is missing and
 * the appId is in AppletCache. If the file is still absent, an error page with code 13000 is
 * entered. A load_service_start event is reported before either kind of load.
 */
package com.syvonix.lib.applet.main.launch2

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.PackageFiles
import java.io.File

class ServiceLoadState(
    host: Host
) : AbsFinAppletState(host) {

    private fun loadService2() {
        if (service.isServiceReady()) {
            FLog.d(TAG, "loadService() isServiceReady")
            return
        }

        if (finContext.packageManager.hasPackages) {
            if (!service.isServiceLoading()) {
                hostRuntime.reportEvent("load_service_start", isSync = false)
                service.loadServiceFromPackage()
            }
        } else {
            val serviceFile = File(
                appConfig.getMiniAppSourcePath(activity),
                "service.html"
            )
            if (!serviceFile.exists() && AppletCache.contains(finAppInfo.appId)) {
                PackageFiles.copyFile(host, "service.html")
            }
            // This second exists() check sees the result of the copy above, so a successful copy
            // leads straight to loading.
            if (!serviceFile.exists()) {
                FLog.d(TAG, "loadService() service.html not found")
                eventQueue.enterErrorPageState(
                    com.syvonix.lib.applet.model.Error(
                        13000,
                        "",
                        activity.getString(R.string.fin_applet_service_file_not_found).orDefault()
                    ), false
                )
            } else {
                hostRuntime.reportEvent("load_service_start", isSync = false)
                service.loadService()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        loadService2()
    }

    companion object {
        private const val TAG = "ServiceLoadState"
    }
}
