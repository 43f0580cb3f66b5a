package com.syvonix.lib.applet.sdk.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * appId is the only non-nullable field. Every other value, including the lists and nested objects,
 * may be null, so callers must handle each one being absent. Each SerializedName string repeats its property
 * name, so renaming a property does not change its JSON key.
 */
data class FetchAppletInfo(
    @SerializedName("appId")
    val appId: String,
    @SerializedName("appName")
    val appName: String?,
    @SerializedName("appDescription")
    val appDescription: String?,
    @SerializedName("fileMd5")
    val fileMd5: String?,
    @SerializedName("packages")
    val packages: List<FetchPackage>?,
    @SerializedName("ftpkgUrl")
    val ftpkgUrl: String?,
    @SerializedName("ftpkgSha256")
    val ftpkgSha256: String?,
    @SerializedName("packageConfig")
    val packageConfig: FetchPackageConfig?,
    @SerializedName("versionDescription")
    val versionDescription: String?,
    @SerializedName("whiteListDomains")
    val whiteListDomains: List<String>?,
    @SerializedName("blackListDomains")
    val blackListDomains: List<String>?,
    @SerializedName("menuInfo")
    val menuInfo: List<FetchMenuInfoItem>?,
    @SerializedName("apiInfo")
    val apiInfo: List<FetchApi>?,
    @SerializedName("appVersion")
    val appVersion: String?,
    @SerializedName("logo")
    val logo: String?,
    @SerializedName("groupName")
    val groupName: String?,
    @SerializedName("inGrayRelease")
    val inGrayRelease: Boolean?,
    @SerializedName("wechatLoginInfo")
    val wechatLoginInfo: FetchWechatLoginInfo?,
    @SerializedName("appTag")
    val appTag: List<String>?,
    @SerializedName("extInfo")
    val extInfo: JsonElement?,
    @SerializedName("projectType")
    val projectType: Int?,
    @SerializedName("preFetchUrl")
    val preFetchUrl: String?,
    @SerializedName("backgroundFetchUrl")
    val backgroundFetchUrl: String?
)
