package com.syvonix.lib.applet.page

/**
 * Told when the page it listens to is hidden or shown again (navigation, picture-in-picture);
 * the type says how.
 */
interface PipStateListener {
    fun onPageHidden(closeType: String) {}

    fun onPageShown(openType: String) {}

    /** The page was closed (navigated back from). */
    fun onPop() {}

    /** Another page was opened over this one. */
    fun onPush() {}
}
