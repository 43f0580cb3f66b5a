/*
 * Holds a cached request response with its creation time, maxAge and ruleId.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

data class RequestCache(

    val cacheId: String,

    val createTime: Long,

    val maxAge: Long,

    val data: String,

    val ruleId: String
) {
    companion object {
        /**
         * Builds a file-style name: the MD5 of cacheId followed by ".cache".
         */
        fun createId(cacheId: String): String {
            return "${MD5Utils.getMD5String(cacheId)}.cache"
        }
    }
}
