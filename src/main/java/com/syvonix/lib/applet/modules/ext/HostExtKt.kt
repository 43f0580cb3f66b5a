package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.main.host.Host

/** The width of the screen the applet's activity shows on, in pixels. */
fun Host.getScreenWidth(): Int = activity.resources.displayMetrics.widthPixels

/** The width the applet's pages are laid out in (its content layout), in pixels. */
fun Host.getContentWidth(): Int = getContentLayout().width
