package com.syvonix.lib.applet.main.loader

/**
 * The ways a host starts (or starts again) loading its applet, as AppletLoadEntry takes them: the
 * normal path by app id, the crypt path (managed applets and components) and the direct path; and
 * the close of a load that stops.
 */
interface AppletLoader {

    fun onNormalLoad()

    fun onNormalReload()

    fun onNormalRetry()

    fun onCryptLoad()

    fun onCryptRetry()

    fun onDirectLoad()

    /** The crypt path for managed applets and components, the direct path for the rest. */
    fun onCryptOrDirectLoad()

    fun onClose()

    fun closeApplet()
}
