package com.syvonix.lib.applet.modules.webview

import com.syvonix.lib.applet.modules.base.AppletBaseActivity

/**
 * The screen that shows a web page for an applet.
 */
class WebViewActivity : AppletBaseActivity()
