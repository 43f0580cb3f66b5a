package com.syvonix.lib.applet.modules.favorite.resp

data class FavoriteAppletListResp(
        val apiServer: String,
        val total: Int,
        val list: List<Data>
) {

    /** Which form of the user id the list was asked for: the plain userId, or userIdEnc when encrypted. */
    var encryptUserId: Boolean = false
    var userId: String? = null
    var userIdEnc: String? = null

    /**
     * As an inner class, every Data instance needs an enclosing response instance and holds a
     * reference to it.
     */
    inner class Data (
            val currentUserId: String,
            val appId: String,
            val name: String,
            val logo: String,
            val create_time: Long
    )
}
