/*
 * Holds a feedback report as fourteen text fields, each defaulting to an empty string, so a caller
 * can name only the fields it has and leave the rest blank.
 */
package com.syvonix.lib.applet.rest.model

data class FeedbackReq(
    val type: String = "",
    val subType: String = "",
    val desc: String = "",
    val screenShot: String = "",
    val appId: String = "",
    val appName: String = "",
    val bindName: String = "",
    val appVersion: String = "",
    val sdkVersion: String = "",
    val sysType: String = "",
    val deviceBrand: String = "",
    val deviceModel: String = "",
    val contactWay: String = "",
    val xLog: String = ""
) {
    /**
     * Prints every field by name in declaration order, including the contact and log text exactly
     * as given.
     */
    override fun toString(): String {
        return "FeedbackReq(type=$type, subType=$subType, desc=$desc, screenShot=$screenShot, appId=$appId, appName=$appName, bindName=$bindName, appVersion=$appVersion, sdkVersion=$sdkVersion, sysType=$sysType, deviceBrand=$deviceBrand, deviceModel=$deviceModel, contactWay=$contactWay, xLog=$xLog)"
    }
}
