package com.syvonix.lib.applet.modules.about

import com.syvonix.lib.applet.modules.base.AppletBaseActivity

/**
 * The applet's about screen.
 */
class AboutAppletActivity : AppletBaseActivity()
