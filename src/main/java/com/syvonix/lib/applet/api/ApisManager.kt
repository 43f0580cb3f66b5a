package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.api.crypto.CryptoApi
import com.syvonix.lib.applet.api.device.SystemInfoApi
import com.syvonix.lib.applet.api.device.VibrateApi
import com.syvonix.lib.applet.api.file.FileApi
import com.syvonix.lib.applet.api.handlers.EventReportHandler
import com.syvonix.lib.applet.api.handlers.ManageAppletApi
import com.syvonix.lib.applet.api.share.ShareMenuApi
import com.syvonix.lib.applet.api.trace.TraceApi
import com.syvonix.lib.applet.api.ui.TabBarApi
import com.syvonix.lib.applet.api.userprofile.UserProfileApi
import com.syvonix.lib.applet.api.file.RequestCacheApi2
import com.syvonix.lib.applet.api.finstore.FinstoreConfigApi
import com.syvonix.lib.applet.api.game.GameModuleApi
import com.syvonix.lib.applet.api.image.InnerAudioApi
import com.syvonix.lib.applet.api.location.LocationApi
import com.syvonix.lib.applet.api.network.DownloadModule
import com.syvonix.lib.applet.api.network.LocalIpApi
import com.syvonix.lib.applet.api.network.RequestApi
import com.syvonix.lib.applet.api.network.TaskAbortApi
import com.syvonix.lib.applet.api.network.UploadApi
import com.syvonix.lib.applet.api.setting.SettingApi
import com.syvonix.lib.applet.api.sms.SmsApi
import com.syvonix.lib.applet.api.socket.SocketApi
import com.syvonix.lib.applet.visual.VisualEffectApi
import com.syvonix.lib.applet.api.tcp.TcpSocketModule
import com.syvonix.lib.applet.api.menu.MenuButtonRectApi
import com.syvonix.lib.applet.api.ui.PageRouteApi
import com.syvonix.lib.applet.api.ui.NativeComponentApi
import com.syvonix.lib.applet.api.ui.VideoPlayerApi
import com.syvonix.lib.applet.api.ui.PickerApi
import com.syvonix.lib.applet.api.ui.PageScrollApi
import com.syvonix.lib.applet.api.ui.PageShellApi
import com.syvonix.lib.applet.api.ui.WebViewUrlApi
import com.syvonix.lib.applet.api.udp.UdpApi
import com.syvonix.lib.applet.api.vconsole.VConsoleApi
import com.syvonix.lib.applet.api.network.BackgroundFetchModule
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.JSBridge
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.IJSEngine
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import org.json.JSONException
import org.json.JSONObject

/**
 * The applet service's API calls: each event name goes to the API class that lists it in apis();
 * sync calls get the API's sync result, async calls are answered through the bridge they came
 * from. The API classes hear the host activity's lifecycle.
 */
open class ApisManager(
    val host: Host,
    val appletEvents: AppletEvents,
    val finStoreConfig: FinStoreConfig
) {

    private val apisByEvent = LinkedHashMap<String, IApi>()

    private val apis = LinkedHashSet<IApi>()

    /** The calls waiting for an activity's result, by request code. */
    private val resultCallbacks = HashMap<Int, ICallback>()

    /** The API and callback of the last async call: an activity that the API starts itself answers it. */
    private var lastCall: Pair<IApi, ICallback>? = null

    fun initialize() {
        createApis().forEach { register(it) }
        apis.forEach { it.onCreate() }
    }

    /**
     * The SDK's API classes this manager answers for.
     */
    protected open fun createApis(): List<IApi> {
        val requestApi = RequestApi(host)
        val downloadModule = DownloadModule(host)
        val uploadApi = UploadApi(host.activity, host)
        return listOfNotNull(
            requestApi,
            downloadModule,
            uploadApi,
            TaskAbortApi(host.activity, requestApi, downloadModule, uploadApi),
            SocketApi(host),
            LocalIpApi(host.activity),
            SettingApi(host),
            FinstoreConfigApi(host),
            RequestCacheApi2(host),
            UdpApi(host),
            VibrateApi(host.activity),
            SmsApi(host),
            TcpSocketModule(host),
            WebViewUrlApi(host, appletEvents),
            PageRouteApi(host),
            PageScrollApi(host),
            PageShellApi(host),
            NativeComponentApi(host),
            VideoPlayerApi(host),
            PickerApi(host),
            com.syvonix.lib.applet.api.ui.CoverViewApi(host),
            (host as? AppHost)?.let { MenuButtonRectApi(it) },
            BackgroundFetchModule(host),
            VConsoleApi(host),
            FileApi(host),
            CryptoApi(host),
            SystemInfoApi(host),
            VisualEffectApi(host),
            TabBarApi(host),
            ShareMenuApi(host),
            TraceApi(host),
            EventReportHandler(host),
            ManageAppletApi(host),
            UserProfileApi(host),
            InnerAudioApi(host),
            LocationApi(host),
            AudioRecordPlugin(host),
            RecordManagerPlugin(host)
        ) + GameModuleApi.of(host)
    }

    /**
     * A later API listing the same event name takes it over.
     */
    fun register(api: IApi) {
        api.apis().forEach { apisByEvent[it] = api }
        apis.add(api)
    }

    fun getApi(event: String): IApi? = apisByEvent[event]

    private fun paramsOf(event: Event): JSONObject {
        val params = event.params
        if (params.isNullOrBlank()) {
            return JSONObject()
        }
        return try {
            JSONObject(params)
        } catch (e: JSONException) {
            FLog.w(TAG, "params of ${event.name} are not a JSON object")
            JSONObject()
        }
    }

    /**
     * The sync result of the event, or null when no API answers it synchronously.
     */
    fun invokeSync(event: Event): String? {
        val api = apisByEvent[event.name] as? SyncApi ?: return null
        return api.invoke(event.name, paramsOf(event))
    }

    fun invokeAsync(event: Event, jsBridge: IJSBridge) {
        val callback = BridgeCallbacks.JsBridgeCallback(event, jsBridge, this)
        val api = apisByEvent[event.name]
        if (api == null) {
            FLog.w(TAG, "no API for ${event.name}")
            callback.onFail(apiFail(event.name, "not supported"))
            return
        }
        lastCall = api to callback
        try {
            api.invoke(event.name, paramsOf(event), callback)
        } catch (e: Exception) {
            FLog.e(TAG, "invoke ${event.name}", e)
            callback.onFail(apiFail(event.name, e.message))
        }
    }

    /**
     * Sends an answer to the JavaScript that made the call: the service's engine, or a page's
     * web view (its PageJSBridge).
     */
    open fun invokeCallback(jsBridge: IJSBridge, callbackId: String?, result: String) {
        when (jsBridge) {
            is IJSEngine -> jsBridge.invokeServiceCallback(callbackId, result)
            is JSBridge -> jsBridge.invokeCallback(callbackId, result)
            is IJSBridgeEventSender -> jsBridge.executeJavaScript(
                String.format("javascript:PageJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result)
            )
        }
    }

    fun startActivityForResult(intent: Intent, requestCode: Int, callback: ICallback) {
        resultCallbacks[requestCode] = callback
        host.activity.startActivityForResult(intent, requestCode)
    }

    /**
     * The result goes to every API with the callback of the call that started the activity; each
     * API takes only its own request codes. An activity an API started itself (no callback for
     * its request code) answers the last async call, through its API alone.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks.remove(requestCode)
        if (callback == null) {
            val (api, last) = lastCall ?: return
            lastCall = null
            api.onActivityResult(requestCode, resultCode, data, last)
            return
        }
        apis.forEach { it.onActivityResult(requestCode, resultCode, data, callback) }
    }

    fun onNewIntent(intent: Intent?) {
        apis.forEach { it.onNewIntent(intent) }
    }

    fun onResume() {
        apis.forEach { it.onResume() }
    }

    fun onPause() {
        apis.forEach { it.onPause() }
    }

    fun onDestroy() {
        apis.forEach { it.onDestroy() }
        resultCallbacks.clear()
    }

    companion object {
        private const val TAG = "ApisManager"
    }
}
