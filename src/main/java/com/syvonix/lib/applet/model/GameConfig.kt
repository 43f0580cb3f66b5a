package com.syvonix.lib.applet.model

/**
 * A game's game.json: the orientation its screen is turned to ("portrait", the default,
 * "landscape" or "landscapeReverse").
 */
class GameConfig(val deviceOrientation: String? = null)
