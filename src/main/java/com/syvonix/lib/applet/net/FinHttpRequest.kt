package com.syvonix.lib.applet.net

/**
 * A request made through [FinHttpManager.createRequest], bound to the manager that sends it.
 */
internal class FinHttpRequest(val manager: FinHttpManager)
