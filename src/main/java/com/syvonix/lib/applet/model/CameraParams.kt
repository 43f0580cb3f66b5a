package com.syvonix.lib.applet.model

/**
 * The camera component's attributes as the page sends them; the *Compat values fill in what the
 * page left out.
 */
class CameraParams(
    val cameraId: String = "",
    val webviewId: Int = 0,
    val devicePosition: String? = null,
    val resolution: String? = null,
    val mode: String = "normal",
    var flash: String = "auto",
    val frameSize: String = "medium",
    val hide: Boolean = false,
    val position: Position = Position()
) {
    class Position(
        val width: Float? = null,
        val height: Float? = null,
        val left: Float? = null,
        val top: Float? = null
    )

    val devicePositionCompat: String
        get() = devicePosition ?: "back"

    val resolutionCompat: String
        get() = resolution ?: "medium"

    fun isScanCodeMode(): Boolean = mode == "scanCode"
}
