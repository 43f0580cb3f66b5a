/*
 * Holds privacy HTML, a custom document's name and URL, and a Long update time; toString prints
 * all four.
 */
package com.syvonix.lib.applet.rest.model

data class PrivacyInfoRest(
    val htmlStr: String,
    val customDocName: String,
    val customDocUrl: String,
    val updateTime: Long
){
    override fun toString(): String {
        return "PrivacyInfoRest(htmlStr=$htmlStr, customDocName=$customDocName, customDocUrl=$customDocUrl, updateTime=$updateTime)"
    }
}
