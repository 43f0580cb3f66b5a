package com.syvonix.lib.applet.model

import java.io.Serializable

/**
 * A failure shown to the user: its code (9000 to 13030), a title and a message. Passed in intents.
 */
data class Error(
    val errCode: Int,
    val title: String?,
    val message: String?
) : Serializable {
    companion object {
        /**
         * Codes that mean the applet's files on disk are broken (a package or sub-package failing its
         * MD5 check, a missing service file or page, a package that does not unzip).
         */
        private val DISK_CACHE_ERROR_CODES = setOf(12018, 12019, 13000, 13001, 13004)

        /** Whether a reload after this error must clear the applet's stored files first. */
        @JvmStatic
        fun shouldClearDiskCacheWithErrorCode(error: Error?): Boolean = error?.errCode in DISK_CACHE_ERROR_CODES
    }
}
