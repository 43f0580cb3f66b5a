package com.syvonix.lib.applet.sdk.model

import o5.s_2
import p5.b_2

/**
 * appId is the only non-nullable field. Every other value, including the lists and nested objects,
 * may be null, so callers must handle each one being absent. Each b_2 string repeats its property
 * name, so renaming a property does not change its b_2 key.
 */
data class FetchAppletInfo(
    @b_2("appId")
    val appId: String,
    @b_2("appName")
    val appName: String?,
    @b_2("appDescription")
    val appDescription: String?,
    @b_2("fileMd5")
    val fileMd5: String?,
    @b_2("packages")
    val packages: List<FetchPackage>?,
    @b_2("ftpkgUrl")
    val ftpkgUrl: String?,
    @b_2("ftpkgSha256")
    val ftpkgSha256: String?,
    @b_2("packageConfig")
    val packageConfig: FetchPackageConfig?,
    @b_2("versionDescription")
    val versionDescription: String?,
    @b_2("whiteListDomains")
    val whiteListDomains: List<String>?,
    @b_2("blackListDomains")
    val blackListDomains: List<String>?,
    @b_2("menuInfo")
    val menuInfo: List<FetchMenuInfoItem>?,
    @b_2("apiInfo")
    val apiInfo: List<FetchApi>?,
    @b_2("appVersion")
    val appVersion: String?,
    @b_2("logo")
    val logo: String?,
    @b_2("groupName")
    val groupName: String?,
    @b_2("inGrayRelease")
    val inGrayRelease: Boolean?,
    @b_2("wechatLoginInfo")
    val wechatLoginInfo: FetchWechatLoginInfo?,
    @b_2("appTag")
    val appTag: List<String>?,
    @b_2("extInfo")
    val extInfo: s_2?,
    @b_2("projectType")
    val projectType: Int?,
    @b_2("preFetchUrl")
    val preFetchUrl: String?,
    @b_2("backgroundFetchUrl")
    val backgroundFetchUrl: String?
)
