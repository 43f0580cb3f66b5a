/*
 * Copies a FetchAppletInfo field by field into a FinStoreApp, and each of its packages into a
 * Package. codeId, sequence, groupId, url and frameworkVersion are set to null.
 */
package com.syvonix.lib.applet.localapi.handler

import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo

/** The host handler's applet information in the form the store sends it. */
object LocalAppletInfoConverter {

    /**
     * A null packages list stays null rather than becoming empty.
     */
    fun convert(info: FetchAppletInfo): FinStoreApp = FinStoreApp(
        appId = info.appId,
        codeId = null,
        name = info.appName,
        logo = info.logo,
        description = info.appDescription,
        version = info.appVersion,
        versionDescription = info.versionDescription,
        sequence = null,
        inGrayRelease = info.inGrayRelease,
        groupId = null,
        groupName = info.groupName,
        fileMd5 = info.fileMd5,
        url = null,
        ftpkgUrl = info.ftpkgUrl,
        ftpkgSha256 = info.ftpkgSha256,
        packages = info.packages?.map {
            // The arguments are positional, so their order must follow Package's constructor.
            Package(it.name, it.root, it.pages, it.filename, it.fileUrl, it.fileMd5, it.ftpkgUrl, it.ftpkgSha256, it.independent)
        },
        projectType = info.projectType,
        frameworkVersion = null,
        whiteListDomains = info.whiteListDomains,
        blackListDomains = info.blackListDomains
    )
}
