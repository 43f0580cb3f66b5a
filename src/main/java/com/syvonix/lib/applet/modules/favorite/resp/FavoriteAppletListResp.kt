package com.syvonix.lib.applet.modules.favorite.resp

data class FavoriteAppletListResp(
        val apiServer: String,
        val total: Int,
        val list: List<Data>
) {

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
