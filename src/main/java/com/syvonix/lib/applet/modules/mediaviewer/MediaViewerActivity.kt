package com.syvonix.lib.applet.modules.mediaviewer

import com.syvonix.lib.applet.modules.base.AppletBaseActivity

/**
 * The screen that shows an applet's images and videos.
 */
class MediaViewerActivity : AppletBaseActivity()
