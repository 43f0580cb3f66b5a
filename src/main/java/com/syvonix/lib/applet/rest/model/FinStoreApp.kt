package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.cache.FinAppletCache
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * An applet as the store describes it: what it is, which version, where its package is (url or
 * sub-packages) and which framework version it needs.
 */
data class FinStoreApp(
    val appId: String,
    val codeId: String? = null,
    val name: String? = null,
    val description: String? = null,
    val coreDescription: String? = null,
    val logo: String? = null,
    val thumbnail: String? = null,
    val version: String? = null,
    val versionDescription: String? = null,
    val sequence: Int = 0,
    val inGrayRelease: Boolean = false,
    val groupId: String? = null,
    val groupName: String? = null,
    val developer: String? = null,
    val developerStatus: Int = 0,
    val createdBy: String? = null,
    val createdTime: Long = 0,
    val frameworkVersion: String? = null,
    val frameworkInfo: FrameworkInfo? = null,
    val url: String? = null,
    val fileMd5: String? = null,
    val packages: List<Package>? = null,
    val packageConfig: PackageConfig? = null,
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val wechatLoginInfo: WechatLoginInfo? = null,
    val appTag: List<String>? = null,
    val privacySettingType: Int = 0,
    val projectType: Int = 0,
    val preFetchUrl: String? = null,
    val backgroundFetchUrl: String? = null,
    val info: Map<String, Any>? = null
) {

    /**
     * The record to keep for this applet, fetched from apiServer as appType. The use count and last
     * use of a record already kept for it carry over; a given frameworkVersion replaces the store's.
     */
    fun toFinApplet(
        requestType: String?,
        frameworkVersion: String?,
        finAppletStore: FinAppletCache,
        appType: String,
        apiServer: String,
        extraData: String?,
        hashcode: String?
    ): FinApplet {
        val kept = runCatching { finAppletStore.getApplet(appId, FinAppletType.parse(appType)) }.getOrNull()
        return FinApplet().also {
            it.id = appId
            it.codeId = codeId
            it.appletType = appType
            it.name = name
            it.description = description
            it.coreDescription = coreDescription
            it.icon = logo
            it.thumbnail = thumbnail
            it.version = version
            it.versionDescription = versionDescription
            it.sequence = sequence
            it.inGrayRelease = inGrayRelease
            it.groupId = groupId
            it.groupName = groupName
            it.developer = developer
            it.developerStatus = developerStatus
            it.createdBy = createdBy
            it.createdTime = createdTime
            it.frameworkVersion = frameworkVersion ?: this.frameworkVersion ?: frameworkInfo?.version
            it.frameworkInfo = frameworkInfo
            it.url = url
            it.path = url
            it.fileMd5 = fileMd5
            it.packages = packages
            it.packageConfig = packageConfig
            it.ftpkgUrl = ftpkgUrl
            it.ftpkgSha256 = ftpkgSha256
            it.wechatLoginInfo = wechatLoginInfo
            it.appTag = appTag
            it.privacySettingType = privacySettingType
            it.projectType = projectType
            it.preFetchUrl = preFetchUrl
            it.backgroundFetchUrl = backgroundFetchUrl
            it.info = info
            it.requestType = requestType
            it.apiUrl = apiServer
            it.finStoreName = MD5Utils.getMD5String(apiServer)
            it.extraData = extraData
            it.hashcode = hashcode
            it.numberUsed = kept?.numberUsed ?: 0
            it.timeLastUsed = kept?.timeLastUsed ?: 0
        }
    }
}
