/*
 * Holds extra per-applet settings: an id plus a mutable debug switch.
 */
package com.syvonix.lib.applet.db.entity

data class FinAppletExtInfo(
    val id: String,

    //for debug
    var enableDebug: Boolean
)
