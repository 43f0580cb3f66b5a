package com.syvonix.lib.applet.camera.recorder.video

/**
 * What the video configurator chose from the encoder's capabilities: the frame size, bit rate
 * (bit/s) and frame rate, and where the frames come from: [frames] gives the source's latest NV21
 * frame of that size (null while it has none), taken at the frame rate.
 */
class VideoEncodeResult(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val frameRate: Int,
    val frames: () -> ByteArray?
)
