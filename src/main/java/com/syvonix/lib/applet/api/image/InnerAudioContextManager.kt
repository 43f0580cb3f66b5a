/*
 * Holds an ordered list of `InnerAudioContext` objects that callers address by string id. Every
 * per-id operation acts on the first entry with that id and does nothing if none exists.
 * `createContext` stops and removes any entries with the same id before adding the new one, which
 * keeps ids unique. Each new context receives the manager's listener and host, and
 * `destroyContext` stops an entry before removing it.
 */
package com.syvonix.lib.applet.api.image

import com.syvonix.lib.applet.main.host.Host

internal class InnerAudioContextManager(
    private val listener: InnerAudioContextListener?,
    private val host: Host
) {

    /**
     * Insertion order is kept, and `playAll` starts the entries in that order.
     */
    private val innerAudioContexts by lazy { ArrayList<InnerAudioContext>() }

    fun playAll() {
        innerAudioContexts.forEach {
            it.play()
        }
    }

    fun playContext(id: String) {
        findContext(id)?.play()
    }

    fun pauseContext(id: String) {
        findContext(id)?.pause(true)
    }

    fun stopContext(id: String) {
        findContext(id)?.stop()
    }

    fun destroyContext(id: String) {
        // Only the first match is removed, which is enough because `createContext` never leaves
        // two entries with one id.
        val innerAudioContext = findContext(id)
        if (innerAudioContext != null) {
            innerAudioContext.stop()
            innerAudioContexts.remove(innerAudioContext)
        }
    }

    fun seekContext(id: String, position: Double) {
        findContext(id)?.seek(true, position, true)
    }

    fun setContextSource(
        id: String,
        src: String,
        autoplay: Boolean,
        loop: Boolean,
        startTime: Double,
        obeyMuteSwitch: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long? = null
    ) {
        findContext(id)?.setSource(src, autoplay, loop, startTime, obeyMuteSwitch, volume, playbackRate, duration)
    }

    fun createContext(
        id: String,
        src: String,
        startTime: Double,
        autoplay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long? = null,
        onEndCallback: InnerAudioContext.OnEndCallback? = null
    ) {
        // Replaced entries are stopped before they are dropped.
        innerAudioContexts.filter { it.id == id }.forEach { it.stop() }
        innerAudioContexts.removeAll {
            it.id == id
        }
        val innerAudioContext = InnerAudioContext(
            listener, host.activity, host, id, src, startTime, false, autoplay,
            loop, volume, playbackRate, duration,
            onEndCallback
        )
        innerAudioContexts.add(innerAudioContext)
    }

    fun findContext(id: String): InnerAudioContext? {
        // Linear scan by id, returning null when the id is absent.
        return innerAudioContexts.firstOrNull { it.id == id }
    }

}
