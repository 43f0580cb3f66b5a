/*
 * Runs on the UI thread once page packages arrive: it hides any loading toast, hands the packages
 * to the page core's loader with a JS callback, then marks loading and starts the JS load.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.modules.ext.ActivityChecker
import com.syvonix.lib.applet.rest.model.Package

/**
 * 获取页面资源后，加载js
 *
 * @param callback 包加载回调，通过它获取PackageLoadAction对象
 * @param packages 页面资源
 */
internal class LoadPackagesRunnable(val callback: PackageLoadCallback, private val packages: List<Package>) : Runnable {
    override fun run() {
        // Nothing runs after the activity has finished.
        if (ActivityChecker.isActivityFinished(callback.action.pageCore.getActivity())) return
        if (callback.loading) {
            callback.loading = false
            callback.action.pageCore.toastView.hide()
        }
        PageCore.getPackageLoader(callback.action.pageCore).loadPackages(packages, PackageJsCallback(this))
        PageCore.markPackagesLoading(callback.action.pageCore)
        PageCore.startPackageJsLoad(callback.action.pageCore)
    }
}
