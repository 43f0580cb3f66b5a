/*
 * Keeps one SoundPool sound: load stores the id SoundPool returns, play fires it at the same
 * volume on both channels, and release frees the pool.
 */
package com.syvonix.lib.applet.externallib.wheel.sound

import android.content.Context
import android.media.SoundPool

class SoundPlayer private constructor() {
    companion object Factory {
        fun create(): SoundPlayer {
            return SoundPlayer()
        }
    }

    private val soundPool: SoundPool = SoundPool.Builder().build()
    private var soundId: Int = 0

    // Clamped to the range [0, 1]
    var volume: Float = 0.0f
        set(value) {
            // For example, -0.3 becomes 0 and 1.4 becomes 1.
            field = Math.max(0.0f, value).coerceAtMost(1.0f)
        }

    fun play() {
        // soundId stays 0 until load has been called, so play does nothing before then.
        if (soundId != 0) {
            soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        }
    }

    fun release() {
        soundPool.release()
    }

    fun load(context: Context, resId: Int) {
        soundId = soundPool.load(context, resId, 1)
    }
}
