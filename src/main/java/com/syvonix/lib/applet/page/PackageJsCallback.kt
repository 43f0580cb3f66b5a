/*
 * When the service reports that package JS has loaded, logs the value, flags the service as loaded
 * and then loads the pages.
 */
package com.syvonix.lib.applet.page

import android.webkit.ValueCallback
import com.syvonix.lib.applet.modules.log.FLog

internal class PackageJsCallback(private val runnable: LoadPackagesRunnable) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        FLog.d("PageCore", String.format("notifyServiceLoadPackageJs, %s", value))
        runnable.callback.action.pageCore.setServiceLoaded(true)
        PageCore.loadPages(runnable.callback.action.pageCore)
    }
}
