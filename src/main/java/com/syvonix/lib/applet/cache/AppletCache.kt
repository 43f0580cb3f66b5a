package com.syvonix.lib.applet.cache

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.utils.SdkCoreHolder
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The applet process's record of how each applet's package is held: loaded as a stream, kept as
 * one cached package file (extended package cache) or unpacked into its source folder. An applet
 * with no record is unpacked. Packages here come plain from the store (no native cipher), so none
 * counts as encrypted and decrypt hands the bytes back as they are.
 */
object AppletCache {

    private class State {
        var streamLoad = false
        var streamLoadApplet = false
        var extendPkgCacheEnabled = false
    }

    private val states = ConcurrentHashMap<String, State>()

    private fun state(appId: String) = states.getOrPut(appId) { State() }

    fun init() = states.clear()

    /** Forgets every applet's record before the current applet's is set again. */
    fun reset() = states.clear()

    fun clearAllCache() = states.clear()

    fun clearCache(appId: String) {
        states.remove(appId)
    }

    fun removeCache(appId: String, force: Boolean) {
        states.remove(appId)
    }

    /** True when the applet's package is held by this cache rather than unpacked. */
    fun contains(appId: String): Boolean = states.containsKey(appId)

    fun hasPackage(appId: String): Boolean = contains(appId)

    fun isUnpacked(appId: String): Boolean = !contains(appId)

    fun isEncrypted(appId: String): Boolean = false

    fun isCacheEnabled(appId: String): Boolean = isExtendPkgCacheEnabled(appId)

    fun isStreamLoad(appId: String): Boolean = states[appId]?.streamLoad == true

    fun setStreamLoad(appId: String, streamLoad: Boolean) {
        if (streamLoad) state(appId).streamLoad = true else states[appId]?.streamLoad = false
    }

    fun isStreamLoadApplet(appId: String): Boolean = states[appId]?.streamLoadApplet == true

    fun setStreamLoadApplet(appId: String, streamLoadApplet: Boolean) {
        if (streamLoadApplet) state(appId).streamLoadApplet = true else states[appId]?.streamLoadApplet = false
    }

    fun isExtendPkgCacheEnabled(appId: String): Boolean = states[appId]?.extendPkgCacheEnabled == true

    fun setExtendPkgCacheEnabled(appId: String, enabled: Boolean) {
        if (enabled) state(appId).extendPkgCacheEnabled = true else states[appId]?.extendPkgCacheEnabled = false
    }

    fun readBytes(path: String): ByteArray = File(path).readBytes()

    fun readFile(path: String): ByteArray = readBytes(path)

    fun decrypt(data: ByteArray, key: String): ByteArray = data

    /** The crypto core inflates a package stream as it downloads. */
    fun getDecompressor(): FinClipSDKCoreManager = SdkCoreHolder.instance
}
