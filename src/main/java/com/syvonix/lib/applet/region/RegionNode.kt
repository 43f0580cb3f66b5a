/*
 * Holds a region name and its child nodes; index and position start at -1.
 */
package com.syvonix.lib.applet.region

internal class RegionNode(
    val name: String,
    val subLevelList: List<RegionNode> = ArrayList(),
    var index: Int = -1,
    var position: Int = -1
)
