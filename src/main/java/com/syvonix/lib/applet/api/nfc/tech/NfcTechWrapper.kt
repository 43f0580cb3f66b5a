package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog

/**
 * A registry entry backed by one of the platform's tag technologies: its name, and the connection
 * to the tag that connect opens and close ends.
 */
internal abstract class NfcTechWrapper<T : TagTechnology> : NfcTechRegistry<T> {

    abstract val tech: T

    override fun getTechName(): String = NfcTechRegistry.techNames()[tech.javaClass.name].orEmpty()

    override fun isConnected(): Boolean = tech.isConnected

    override fun connect(callback: NfcTechRegistry.Callback<Unit>) = answer(callback) { tech.connect() }

    override fun close(callback: NfcTechRegistry.Callback<Unit>) = answer(callback) { tech.close() }

    /** Answers what block gives, or what it threw as a system error. */
    protected fun <R> answer(callback: NfcTechRegistry.Callback<R>, block: () -> R) {
        val result = try {
            block()
        } catch (t: Throwable) {
            FLog.w(javaClass.simpleName, null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
            return
        }
        callback.onSuccess(result)
    }
}
