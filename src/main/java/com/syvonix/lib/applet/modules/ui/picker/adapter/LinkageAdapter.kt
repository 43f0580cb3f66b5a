package com.syvonix.lib.applet.modules.ui.picker.adapter

import com.syvonix.lib.applet.externallib.picker.LinkageProvider
import com.syvonix.lib.applet.region.RegionModel

/**
 * Linkage over the region list: provinces, then the selected province's cities, then the selected
 * city's areas.
 */
class LinkageAdapter : LinkageProvider {
    override fun secondItems(firstItem: Any?): List<*> = (firstItem as? RegionModel)?.city.orEmpty()

    override fun thirdItems(firstItem: Any?, secondItem: Any?): List<*> = (secondItem as? RegionModel.City)?.area.orEmpty()
}
