package com.syvonix.lib.applet.model

/**
 * What a hidden camera keeps for when it is shown again: the flash mode last asked for.
 */
class CameraHideParams(var flash: String)
