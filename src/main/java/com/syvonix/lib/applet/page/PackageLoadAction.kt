/*
 * Requests the packages for the page core's path, with an html suffix ensured, through a callback
 * that routes results back to this action.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.internal.packages.PackageManager2
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.ext.ensureHtmlSuffix

/**
 * 在异步上下文中按页面路径获取页面资源
 *
 * @property pageCore 所属的PageCore
 */
internal class PackageLoadAction(
    val pageCore: PageCore
) : (AsyncContext<PageCore>) -> Unit {
    override fun invoke(p1: AsyncContext<PageCore>) {
        // The callback starts with no loading toast shown.
        var loading = false
        pageCore.getHostContext().packageManager.getPackagesByPath(pageCore.path.ensureHtmlSuffix(), PackageLoadCallback(this, loading))
    }
}
