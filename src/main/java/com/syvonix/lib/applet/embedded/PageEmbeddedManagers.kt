package com.syvonix.lib.applet.embedded

import com.syvonix.lib.applet.page.PageCore
import java.util.WeakHashMap

private val managers = WeakHashMap<PageCore, EmbeddedManager>()

/**
 * The page's same-layer elements (X5's embedded widgets): one manager a page, made (and registered
 * on the page's web view) on first use.
 */
val PageCore.embeddedManager: EmbeddedManager
    get() = synchronized(managers) { managers.getOrPut(this) { EmbeddedManager(this) } }
