/*
 * Holds data fetched in the background, tagged with a fetch type. timeStamp defaults to the
 * creation time.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

data class BackgroundFetchData(
    val fetchType: String = TOKEN,
    val fetchedData: String? = null,
    val token: String? = null,
    val timeStamp: Long = System.currentTimeMillis()
) {
    companion object {
        const val TOKEN = "token"
        const val PRE = "pre"
        const val PERIODIC = "periodic"

        /**
         * Hashes the type, so each fetch type maps to one fixed id.
         */
        fun createId(fetchType: String): String = MD5Utils.getMD5String(fetchType)
    }
}
