package com.syvonix.lib.applet.modules.applet_scope.config

/** What the scope manager screen lists: these applets' scopes, or those of the running applets. */
class AppletScopeManagerConfig(val appIds: List<String>?)
