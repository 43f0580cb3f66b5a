package com.syvonix.lib.applet.audio.config

/**
 * The audio encoder's settings: channels, sample rate in Hz, bytes per sample and bit rate in bit/s.
 */
data class AudioConfig(
    val channelCount: Int,
    val sampleRate: Int,
    val sampleSize: Int,
    val bitrate: Int
)
