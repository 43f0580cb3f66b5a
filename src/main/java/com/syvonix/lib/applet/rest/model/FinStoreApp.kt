/*
 * Maps the store's applet JSON onto the SDK's FinApplet record. toFinApplet copies the fields and
 * fills the store's nulls with defaults. It tags the record with the store address and that
 * address's MD5, and turns the white and black domain lists into an AppRuntimeDomain. It then
 * reads the cached record for the same id and type, so use statistics survive a refresh from the
 * store.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.cache.FinAppletCache
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType

/** An applet's information as the store sends it. */
data class FinStoreApp(
    val appId: String?,
    val codeId: String?,
    val name: String?,
    val logo: String?,
    val description: String?,
    val version: String?,
    val versionDescription: String?,
    val sequence: Int?,
    val inGrayRelease: Boolean?,
    val groupId: String?,
    val groupName: String?,
    val fileMd5: String?,
    val url: String?,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?,
    val packages: List<Package>?,
    val projectType: Int?,
    val frameworkVersion: String?,
    val whiteListDomains: List<String>? = null,
    val blackListDomains: List<String>? = null
) {

    /**
     * The applet record the SDK keeps, for [appType] from the store at [apiServer]. A record the
     * device already holds for it keeps its use count and last use.
     */
    fun toFinApplet(
        requestType: String?,
        fallbackCodeId: String?,
        store: FinAppletCache,
        appType: String,
        apiServer: String,
        extraData: Map<String, Any?>?,
        hashcode: String?
    ): FinApplet = FinApplet().also {
        it.id = appId
        // A reply without a codeId keeps the code the request was made with.
        it.codeId = codeId ?: fallbackCodeId
        it.appletType = appType
        it.name = name
        it.icon = logo
        it.description = description
        it.version = version
        it.versionDescription = versionDescription
        // A missing sequence becomes 0 and a missing gray-release flag becomes false.
        it.sequence = sequence ?: 0
        it.inGrayRelease = inGrayRelease ?: false
        it.groupId = groupId
        it.groupName = groupName
        it.fileMd5 = fileMd5
        it.url = url
        it.ftpkgUrl = ftpkgUrl
        it.ftpkgSha256 = ftpkgSha256
        it.packages = packages
        it.projectType = projectType ?: 0
        it.frameworkVersion = frameworkVersion
        it.requestType = requestType
        it.apiUrl = apiServer
        // Applets from the same store address share this name, and those from different stores get
        // different ones.
        it.finStoreName = MD5Utils.getMD5String(apiServer)
        it.hashcode = hashcode
        it.extraData = extraData
        // Business and service domains stay null here. A list the store leaves out stays null
        // rather than becoming an empty DomainList.
        it.appRuntimeDomain = AppRuntimeDomain(
            null, null,
            whiteListDomains?.let(AppRuntimeDomain::DomainList),
            blackListDomains?.let(AppRuntimeDomain::DomainList)
        )
        // A null appId is looked up as an empty id. When nothing is cached, numberUsed and
        // timeLastUsed keep FinApplet's defaults.
        store.getApplet(appId.orEmpty(), FinAppletType.parse(appType))?.let { old ->
            it.numberUsed = old.numberUsed
            it.timeLastUsed = old.timeLastUsed
        }
    }
}
