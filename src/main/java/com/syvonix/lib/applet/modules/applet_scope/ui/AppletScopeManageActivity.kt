package com.syvonix.lib.applet.modules.applet_scope.ui

import com.syvonix.lib.applet.modules.base.AppletBaseActivity

/**
 * The screen that manages the applets' permission (scope) settings.
 */
class AppletScopeManageActivity : AppletBaseActivity()
