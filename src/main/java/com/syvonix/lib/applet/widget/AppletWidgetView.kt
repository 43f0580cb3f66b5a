package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * A layer of native views (canvases, cameras, maps, live and WebRTC videos) that a page places over
 * its web view; each child sits where the page's element is, by its layout params.
 */
open class AppletWidgetView(context: Context) : FrameLayout(context)
