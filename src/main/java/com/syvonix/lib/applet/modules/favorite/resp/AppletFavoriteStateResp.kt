/*
 * Response body that carries only whether the applet is favorited.
 */
package com.syvonix.lib.applet.modules.favorite.resp

internal data class AppletFavoriteStateResp(
        val isFavorite: Boolean
)
