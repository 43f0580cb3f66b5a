package com.syvonix.lib.applet.modules.applet_scope.ui

import com.syvonix.lib.applet.modules.base.AppletBaseActivity

/**
 * The screen of one applet's location permission setting.
 */
class AppletScopeLocationSettingActivity : AppletBaseActivity()
