package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.SdkCoreHolder

/**
 * The SDK's applet calls that the host and the SDK's reporters reach through FinAppClient.
 */
class AppletApiManager internal constructor() {

    /**
     * A token standing for originText (such as a user id) in reported data: its SM3 digest, so the
     * text itself is not sent.
     */
    fun generateTokenWithOriginText(originText: String): String =
        SdkCoreHolder.instance.messageDigestBySM(originText)

    /** The stored info of the applet's release (as last fetched from its store); null when it has none. */
    fun getAppletInfo(appId: String): FinAppInfo? {
        val application = FinAppClient.application ?: return null
        return StoreManager.getOrCreateInstance(application).appletStore.getApplet(appId, FinAppletType.RELEASE)?.toFinAppInfo()
    }

    /** The id of the applet whose activity is in front in this process (single-process applets), if any. */
    fun getCurrentAppletId(): String? = FinAppProcessClient.appletProcessApiManager.getCurrentAppletId()
}
