package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.base.AppletBaseActivity

/**
 * The screen that tells which kind of applet (trial, review, development) is being opened.
 */
class FinAppletTypeInfoActivity : AppletBaseActivity()
