package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.service.AppServiceView

/**
 * One running applet as its host drives it (FinAppletLoader): the activity's lifecycle, the load
 * results (applet info, download, privacy), the service's and pages' bridge events, and the launch
 * events it records. Work that needs the launched applet goes through runOnEvents. It is the
 * listener of the service's launch states and route APIs (JsEventListener).
 */
interface AppletEvents : JsEventListener {

    val finAppletEventCallback: AppletEventCallback

    val finAppletStateManager: AppletStateManager

    val finAppDownloader: FinAppDownloader

    var apisManager: ApisManager

    val appService: AppServiceView

    var isServiceInitialized: Boolean

    var isAppLaunched: Boolean

    var started: Boolean

    fun onCreate()

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()

    fun onNewIntent(intent: Intent)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)

    /** Runs action once the applet is launched; before that, ignoreAction (if any) runs instead. */
    fun runOnEvents(action: (AppletEvents) -> Unit, ignoreAction: (() -> Unit)? = null)

    fun onNetworkStatusChange(isConnected: Boolean, networkType: String)

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int? = null, callback: ValueCallback<String>? = null)

    fun onServiceReadyDone(data: String?, callbackAll: Boolean)

    fun onServiceStart()

    fun onServiceReady()

    fun onLaunchCalled()

    fun onPrivacyChecked(requestPrivacy: Boolean, nickNameAuthorization: Boolean)

    fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, errorCode: Int, title: String, message: String)

    fun onAppletReady(finApplet: FinApplet)

    fun onDownloadSuccess(hasDownloadedApplet: Boolean)

    fun onDownloadFailure(hasDownloadedApplet: Boolean, errorCode: Int, title: String, message: String)

    fun onWebViewEvent(webViewId: String?, event: String?, viewIds: IntArray?, callback: ValueCallback<String>?)

    fun onWebViewEventSent(pagePath: String?, event: String?, viewIds: IntArray?, callback: ValueCallback<String>?)

    fun setAppletStartParams(appId: String, extraData: String?)

    /**
     * Records a launch event (per package when apiToken names one) at the time delay; isSync events
     * also reach the state manager.
     */
    fun reportEvent(
        eventName: String,
        apiToken: String? = null,
        delay: Long = System.currentTimeMillis(),
        isSync: Boolean = false,
        map: Map<String, Any?>? = null
    )

    fun reportAppletStart()

    fun reportCallbackEvent(event: String, params: String, callback: ICallback)

    /** True when the running applet is relaunched with finAppInfo instead of opening a new one. */
    fun reuseApplet(finAppInfo: FinAppInfo): Boolean

    fun finishApplet()

    /**
     * The applet's load is under way (a load entry started it from its cache or the store) or
     * over (its launch or its close ends it); launching follows it unless given. While either is
     * set, a new start of the same applet reuses this one (reuseApplet).
     */
    fun setLoading(loading: Boolean, launching: Boolean = loading)

    /** The applet's launch (its info taken, its framework checked) is under way or over. */
    fun setLaunching(launching: Boolean)

    /** The service asked for the downloaded new version (its update manager's applyUpdate). */
    fun applyUpdate()
}
