/*
 * Builds a FetchAppletInfo from a FinApplet field by field, converting each package and the
 * package config into their fetch models.
 */
package com.syvonix.lib.applet.handler

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.sdk.model.FetchPackageConfig

/** The applet record as the host's local-interface handler sees it. */
object FetchInfoFactory {

    /**
     * A null id becomes an empty string, icon is passed as logo, and the domain lists, menu and
     * API info, WeChat login and extInfo are always null. Null packages or packageConfig stay null
     * rather than becoming empty.
     */
    fun create(applet: FinApplet): FetchAppletInfo = FetchAppletInfo(
        appId = applet.id.orEmpty(),
        appName = applet.name,
        appDescription = applet.description,
        fileMd5 = applet.fileMd5,
        packages = applet.packages?.map {
            // The arguments are positional, so their order must match FetchPackage's constructor.
            FetchPackage(it.fileMd5, it.fileUrl, it.filename, it.ftpkgUrl, it.ftpkgSha256, it.independent, it.name, it.pages, it.root)
        },
        ftpkgUrl = applet.ftpkgUrl,
        ftpkgSha256 = applet.ftpkgSha256,
        packageConfig = applet.packageConfig?.let { FetchPackageConfig(it.isLazyLoading, it.entryPagePath) },
        versionDescription = applet.versionDescription,
        whiteListDomains = null,
        blackListDomains = null,
        menuInfo = null,
        apiInfo = null,
        appVersion = applet.version,
        logo = applet.icon,
        groupName = applet.groupName,
        inGrayRelease = applet.inGrayRelease,
        wechatLoginInfo = null,
        appTag = applet.appTag,
        extInfo = null,
        projectType = applet.projectType,
        preFetchUrl = applet.preFetchUrl,
        backgroundFetchUrl = applet.backgroundFetchUrl
    )
}
