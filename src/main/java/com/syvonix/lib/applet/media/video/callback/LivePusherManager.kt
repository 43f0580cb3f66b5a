/*
 * Keeps live pushers and their LivePusherContext wrappers in two process-wide maps keyed by string
 * ids. createPusher loads the class named by the host's "live-pusher" entry through reflection and
 * stores the result under the caller's live pusher id. createPusherView wraps an existing pusher
 * and plugin view and stores the wrapper under the pusher's native view id. Lookups and removals
 * touch one map each, and destroyPusher drops the entry before asking the pusher to tear down its
 * view.
 */
package com.syvonix.lib.applet.media.video.callback

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.callback.live.LivePusherContext
import com.syvonix.lib.applet.page.PageCore

internal object LivePusherManager {
    /**
     * Keyed by the live pusher id; registering the same id again overwrites the earlier pusher.
     */
    private val pushers = mutableMapOf<String, ILivePusher>()
    /**
     * Keyed by the pusher's native view id, a different key from the one used in pushers.
     */
    private val pusherViews = mutableMapOf<String, LivePusherContext>()

    fun createPusher(host: Host, livePusherId: String): ILivePusher? {
        // A null from instantiatePusher is returned as is and nothing is stored.
        return instantiatePusher(host)?.also {
            pushers[livePusherId] = it
        }
    }

    fun getPusherView(livePusherId: String): LivePusherContext? {
        return pusherViews[livePusherId]
    }

    fun removePusherView(livePusherId: String): LivePusherContext? {
        return pusherViews.remove(livePusherId)
    }

    /**
     * Creates the pusher class configured under "live-pusher",
     * preferring a constructor that takes the [Host].
     */
    fun instantiatePusher(host: Host): ILivePusher? {
        try {
            // A missing class map or missing "live-pusher" entry falls through to return null.
            val livePusher = host.nativeViewClasses?.get("live-pusher")
            if (livePusher != null) {
                val clazz = Class.forName(livePusher)
                var newInstance: ILivePusher? = null

                try {
                    // Errors from the Host constructor are printed and swallowed, which leaves
                    // newInstance null so the no-arg constructor is used instead.
                    val constructor = clazz.getConstructor(Host::class.java)
                    newInstance = constructor.newInstance(host) as ILivePusher
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (newInstance == null) {
                    newInstance = clazz.newInstance() as ILivePusher
                }

                return newInstance
            }
        } catch (e: Exception) {
            // Errors from class lookup, the no-arg constructor or the ILivePusher cast are printed
            // here and produce null.
            e.printStackTrace()
        }
        return null
    }

    fun getPusher(livePusherId: String): ILivePusher? {
        return pushers[livePusherId]
    }

    fun destroyPusher(context: Context, livePusherId: String, livePusherView: View) {
        // Only the pusher entry is removed; any LivePusherContext stays in pusherViews until
        // removePusherView is called.
        val pusher = pushers.remove(livePusherId)
        pusher?.onDestroyLivePusher(context, livePusherId, livePusherView)
    }

    fun createPusherView(
        host: Host,
        pusher: ILivePusher?,
        pluginView: View?,
        pageCore: PageCore?
    ): LivePusherContext? {
        // Missing pusher or plugin view returns null without touching pusherViews.
        if (pusher == null || pluginView == null) {
            return null
        }

        val pusherView = LivePusherContext(host, pusher, pluginView, pageCore)
        pusherViews[pusher.showNativeViewParams.nativeViewId] = pusherView
        return pusherView
    }
}
