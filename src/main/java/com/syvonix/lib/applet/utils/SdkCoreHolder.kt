package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

/**
 * Holds the one crypto core the SDK shares; it is created on first use.
 */
class SdkCoreHolder {

    companion object {
        val instance: FinClipSDKCoreManager by lazy { FinClipSDKCoreManager() }
    }
}
