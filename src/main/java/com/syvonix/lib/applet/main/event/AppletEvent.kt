/*
 * Immutable record of one applet tracking event, stamped with its time.
 */
package com.syvonix.lib.applet.main.event

/**
 * 小程序埋点数据对象
 */
data class AppletEvent(val appId: String, val name: String, val timestamp: Long) {


    companion object
}
