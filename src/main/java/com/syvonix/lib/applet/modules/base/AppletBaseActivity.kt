package com.syvonix.lib.applet.modules.base

/**
 * The base of the SDK's screens that belong to one applet (feedback, scanning ...).
 */
abstract class AppletBaseActivity : BaseActivity()
