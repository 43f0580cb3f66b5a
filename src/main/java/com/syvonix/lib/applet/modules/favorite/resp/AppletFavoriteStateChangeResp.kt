package com.syvonix.lib.applet.modules.favorite.resp

/**
 * The store's data for a favourite added or cancelled; the SDK reads none of it.
 */
internal class AppletFavoriteStateChangeResp
