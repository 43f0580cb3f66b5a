package com.syvonix.lib.applet.modules.ui.picker.adapter

import com.syvonix.lib.applet.externallib.picker.LinkageProvider
import com.syvonix.lib.applet.region.RegionNode

/**
 * Linkage over a RegionNode tree (years, months, days; hours, minutes): each wheel shows the
 * children of the node selected before it.
 */
class DefaultAdapter : LinkageProvider {
    override fun secondItems(firstItem: Any?): List<*> = (firstItem as? RegionNode)?.subLevelList.orEmpty()

    override fun thirdItems(firstItem: Any?, secondItem: Any?): List<*> = (secondItem as? RegionNode)?.subLevelList.orEmpty()
}
