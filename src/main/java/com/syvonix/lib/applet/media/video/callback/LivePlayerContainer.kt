package com.syvonix.lib.applet.media.video.callback

import android.view.View
import com.syvonix.lib.applet.page.PageCore

/**
 * The live players of one page, the live pusher's twin (LivePusherContainer): the player views that
 * LivePlayerManager made for this page, by nativeViewId, for its same-layer elements to draw on.
 */
class LivePlayerContainer(private val pageCore: PageCore) {

    val livePlayerViews: Map<String, View>
        get() = LivePlayerManager.playerViews
            .filterValues { it.sourceInfo === pageCore }
            .mapNotNull { (id, controller) -> controller.view?.let { id to it } }
            .toMap()
}
