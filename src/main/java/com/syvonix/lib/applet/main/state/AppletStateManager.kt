package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageCore

/**
 * Moves an applet through its launch states (FinAppletStateManager): each enter method makes the
 * named state current, the previous one is kept, and loading progress events switch the step shown.
 */
interface AppletStateManager {

    fun getCurrentState(): AppletState

    fun getPreviousState(): AppletState

    fun getServiceLoaded(): Boolean

    fun getPageLoaded(): Boolean

    fun getStarted(): Boolean

    fun setPageLoaded(pageLoaded: Boolean)

    fun enterInitialLoadState(callback: AppletEventCallback)

    fun enterPrepareState(callback: AppletEventCallback)

    fun enterLaunchingState(callback: AppletEventCallback)

    fun enterLocalAppletState(appletEntity: FinApplet, callback: AppletEventCallback)

    fun enterDownloadedAppletState(appletEntity: FinApplet, callback: AppletEventCallback)

    /** Switches the loading step shown by a progress event (download, unzip, info). */
    fun transitionState(event: String)

    fun enterLaunchState()

    fun enterServiceState(jsEventListener: JsEventListener, pagePath: String?)

    fun enterServiceBridgeState(jsEventListener: JsEventListener, pagePath: String?)

    fun enterPageLoadState(startType: String, pagePath: String, tabBarIndex: Int?)

    fun enterBackgroundState(fromBackground: Boolean)

    fun enterErrorState(error: Error?)

    /** The launch failed: its failure screen, once. */
    fun enterErrorPageState(error: Error, fromCallback: Boolean)

    fun enterPageErrorState(pageCore: PageCore, error: Error)

    fun enterStoppedState()

    /** Fails the launch when neither the service nor the first page loads within 10 s. */
    fun startServiceTimeout()

    fun cancelTimeout()

    /** The first page's package scripts are in the service. */
    fun onPackagesInjected()
}
