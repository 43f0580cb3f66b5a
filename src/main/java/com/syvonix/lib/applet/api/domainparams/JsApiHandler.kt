/*
 * Routes two web bridge calls, invokeMiniProgramAPI and jssdkConfig, into applet features. For
 * invokeMiniProgramAPI, the inner name field picks a private method. That method checks the arg
 * object and passes it to a lazily built module handler or to the host service. Any other name is
 * looked up in a table filled from delegatePlugins at construction and run through a proxy
 * callback that rewrites its errMsg. jssdkConfig is answered by the in-process config handler when
 * it has the method, otherwise over the AIDL server, and each answer is posted to the main thread.
 * Lifecycle and most activity-result events go to every delegate plugin in list order.
 */
package com.syvonix.lib.applet.api.domainparams

import android.content.Intent
import android.os.RemoteException
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.api.ApiModule.ApiCallback2
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.BridgeCallbacks
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiMsg
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.image.ImageModuleHandler
import com.syvonix.lib.applet.api.setting.SettingApi
import com.syvonix.lib.applet.api.handlers.NavigateModuleHandler
import com.syvonix.lib.applet.api.network.DownloadHandler
import com.syvonix.lib.applet.api.network.RequestHandler
import com.syvonix.lib.applet.api.storage.StorageModuleHandler
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.IpcCallbacks
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewUtils
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.utils.ReflectUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge module owned by one activity and one Host; host supplies the app id, current page and the
 * service channel used by most methods below.
 */
class JsApiHandler(
    private val activity: FragmentActivity,
    private val host: Host,
    private val delegatePlugins: List<IApi>
) : ApiModule(activity) {
    companion object {
        /**
         * Outer api name; every module and plugin answer produced here reports its errMsg with
         * this prefix, not with the inner name.
         */
        private const val CUSTOM_API_INVOKE = "invokeMiniProgramAPI"
        private const val JSSDK_CONFIG = "jssdkConfig"
        private const val JSSDK_CONFIG_SUCCESS_RESULT = "jssdkConfig:ok"
        private const val JSSDK_CONFIG_FAIL_RESULT = "jssdkConfig:fail"
    }

    /**
     * Module handlers are built on first use, so an applet that never calls a feature never
     * creates its handler.
     */
    private val fileModuleHandler by lazy { FileModuleHandler(activity, host) }
    private val downloadModuleHandler by lazy { DownloadHandler(host) }
    private val imageModuleHandler by lazy { ImageModuleHandler(host) }
    private val appletNavigateModuleHandler by lazy { NavigateModuleHandler(host) }

    /**
     * The storage handler also receives this module, unlike the other handlers.
     */
    private val storageModuleHandler by lazy { StorageModuleHandler(host, this) }

    private val requestModuleHandler by lazy { RequestHandler(host) }

    /**
     * Maps each api name declared by a delegate plugin to that plugin; consulted only for names
     * not matched by dispatchApi's fixed list.
     */
    private val apiMap = mutableMapOf<String, IApi>()

    init {
        // When two plugins declare the same name, the later one in delegatePlugins overwrites the
        // earlier entry.
        delegatePlugins.forEach { api ->
            api.apis().forEach {
                apiMap[it] = api
            }
        }
    }

    /**
     * Only these two outer names reach onInvokeAsync; the inner names are carried in the param's
     * name field.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            CUSTOM_API_INVOKE,
            JSSDK_CONFIG
        )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: ICallback
    ) {
        when (requestCode) {
            // image picker request codes are handled by the image module
            1017, 1018 -> {
                imageModuleHandler.handleActivityResult(requestCode, resultCode, intent, callback)
            }
            else -> {
                // Every other request code is offered to every plugin with the same callback, so
                // each plugin must ignore codes it did not start.
                delegatePlugins.forEach { api ->
                    api.onActivityResult(requestCode, resultCode, intent, callback)
                }
            }
        }
    }

    override fun onCreate() {
        delegatePlugins.forEach { api ->
            api.onCreate()
        }
    }

    override fun onDestroy() {
        delegatePlugins.forEach { api ->
            api.onDestroy()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        delegatePlugins.forEach { api ->
            api.onNewIntent(intent)
        }
    }

    override fun onPause() {
        delegatePlugins.forEach { api ->
            api.onPause()
        }
    }

    override fun onResume() {
        delegatePlugins.forEach { api ->
            api.onResume()
        }
    }

    /**
     * A null name or param returns without touching callback, so the caller gets no answer at all;
     * names outside apis() are also dropped silently.
     */
    override fun onInvokeAsync(apiName: String?, param: JSONObject?, callback: ApiCallback2) {
        if (param == null || apiName == null) return

        when (apiName) {
            CUSTOM_API_INVOKE -> {
                dispatchApi(apiName, param, callback)
            }
            JSSDK_CONFIG -> {
                getJssdkConfig(apiName, param, callback)
            }
        }
    }

    // 一些webviewapp独有的事件
    private fun dispatchApi(apiName: String, param: JSONObject, callback: ApiCallback2) {
        // An empty param object has no name, so it fails before any lookup.
        if (param.length() < 1) {
            callback.onFail()
            return
        }

        val name = param.optString("name")
        if (name.isBlank()) {
            callback.onFail()
            return
        }

        // Component hosts refuse all five page-navigation names, while the other names below stay
        // available.
        if (host.isComponent) {
            if (name == "navigateTo" ||
                name == "navigateBack" ||
                name == "redirectTo" ||
                name == "switchTab" ||
                name == "reLaunch"
            ) {
                callback.onFail()
                return
            }
        }

        // The fixed names are tested first, so a plugin declaring one of them in apiMap is never
        // reached through this path.
        if (name == "navigateTo") {
            navigateTo(param, callback)
        } else if (name == "navigateBack") {
            navigateBack(param, callback)
        } else if (name == "redirectTo") {
            redirectTo(param, callback)
        } else if (name == "switchTab") {
            switchTab(param, callback)
        } else if (name == "reLaunch") {
            reLaunch(param, callback)
        } else if (name == "getEnv") {
            getEnv(callback)
        } else if (name == "postMessage") {
            postMessage(param, callback)
        } else if (name == "getAppletInfo") {
            getAppletInfo(callback)
        } else if (name == "downloadFile") {
            downloadFile(apiName, param, callback)
        } else if (name == "openDocument") {
            openDocument(param, callback)
        } else if (name == "chooseImage") {
            chooseImage(param, callback)
        } else if (name == "getLocalImgData") {
            getLocalImgData(param, callback)
        } else if (name == "close" || name == "exitMiniProgram") {
            closeMiniProgram(callback)
        } else if (name == "navigateToMiniProgram") {
            navigateToMiniProgram(param, callback)
        } else if (name == "navigateBackMiniProgram") {
            navigateBackMiniProgram(param, callback)
        } else if (name == "canGoBack") {
            canGoBack(callback)
        } else if (name == "canNavigateBack") {
            canNavigateBack(callback)
        } else if (name == "setNavigationBarTitle") {
            setNavigationBarTitle(param, callback)
        } else if (name == "setStorage") {
            setStorage(param, callback)
        } else if (name == "getStorageInfo") {
            getStorageInfo(callback)
        } else if (name == "getStorage") {
            getStorage(param, callback)
        } else if (name == "removeStorage") {
            removeStorage(param, callback)
        } else if (name == "clearStorage") {
            clearStorage(callback)
        } else if (name == "request") {
            request(param, callback)
        } else if (name == "authorize") {
            authorize(param, callback)
        } else if (apiMap.keys.contains(name)) {
            // A name in apiMap always has a value here, since entries are only added with a
            // non-null plugin.
            val api = apiMap[name]
            // Proxy between the plugin and the bridge callback: it turns each outcome into ok or
            // fail under the outer api name.
            val proxy = object : ICallback {
                // Worked example: a plugin answering name scanCode with errMsg scanCode:ok yields
                // invokeMiniProgramAPI:ok; an answer with no errMsg yields invokeMiniProgramAPI:ok
                // or invokeMiniProgramAPI:fail from status. A null result starts from an empty
                // object.
                private fun assembleResult(param: JSONObject?, name: String, status: String): JSONObject {
                    val data = param ?: JSONObject()
                    try {
                        val res: String
                        if (!data.has("errMsg")) {
                            res = java.lang.String.format("%s:%s", CUSTOM_API_INVOKE, status)
                            data.put("errMsg", res)
                        } else {
                            res = data.getString("errMsg")
                            data.put("errMsg", res.replace(name, CUSTOM_API_INVOKE))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        FLog.e("Api", "assemble result exception!", e)
                    }
                    return data
                }

                override fun onSuccess(result: JSONObject?) {
                    callback.onSuccess(assembleResult(result, name, "ok"))
                }

                override fun onFail(result: JSONObject?) {
                    callback.onFail(assembleResult(result, name, "fail"))
                }

                override fun onFail() {
                    onFail(null)
                }

                // Cancellation is reported to the page as a failure, with or without a payload.
                override fun onCancel(param: JSONObject?) {
                    onFail(param)
                }

                override fun onCancel() {
                    onFail(null)
                }

                override fun startActivity(intent: Intent?) {
                    callback.startActivity(intent)
                }

                // Goes through the activity directly, so the result comes back to the hosting
                // activity rather than through callback.
                override fun startActivityForResult(intent: Intent?, requestCode: Int) {
                    activity.startActivityForResult(intent, requestCode)
                }

                override val event
                    get() = callback.event
            }
            // The plugin receives only the arg object, marked with invokeByJSSDK, and a missing
            // arg becomes an empty object that carries just that flag.
            val arg = param.optJSONObject("arg") ?: JSONObject()
            arg.put("invokeByJSSDK", true)
            if (api is AppletApi) {
                api.invoke(host.appId, name, arg, proxy)
            } else {
                api?.invoke(name, arg, proxy)
                if (api is SyncApi) {
                    api.invoke(host.appId, name, arg, proxy)
                }
            }
        } else {
            callback.onFail()
        }
    }

    private fun navigateBack(param: JSONObject, callback: ICallback) {
        openPage("navigateBack", param, callback)
    }

    private fun getAppletInfo(callback: ICallback) {
        // Each missing field becomes an empty string, so the page always sees every key; path is
        // empty when there is no current page.
        val finAppInfo = host.finAppInfo
        try {
            val data = JSONObject()
            data.put("appId", finAppInfo.appId ?: "")
            data.put("appTitle", finAppInfo.appTitle ?: "")
            data.put("appAvatar", finAppInfo.appAvatar ?: "")
            data.put("appDescription", finAppInfo.appDescription ?: "")
            data.put("appThumbnail", finAppInfo.appThumbnail ?: "")
            data.put("userId", finAppInfo.userId ?: "")
            data.put("path", host.currentPage?.pagePath ?: "")
            callback.onSuccess(data)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun navigateTo(param: JSONObject, callback: ICallback) {
        openPage("navigateTo", param, callback)
    }

    private fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        // Only arg's presence is checked here; the whole param, not arg, is passed to the navigate
        // handler.
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        try {
            appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * apiName here is always invokeMiniProgramAPI, passed through to the download handler.
     */
    private fun downloadFile(apiName: String, param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val data = JSONObject()
            // header is read with optString, so an object header is forwarded as its JSON text,
            // and a missing one as an empty string.
            data.put("url", arg.optString("url"))
            data.put("header", arg.optString("header"))
            downloadModuleHandler.downloadFile(apiName, data, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun getStorageInfo(callback: ICallback) {
        storageModuleHandler.getStorageInfo(callback)
    }

    /**
     * Shared by the four page-navigation names. Before the request goes to the service, each page
     * url except for navigateBack is rewritten into an .html address.
     */
    private fun openPage(apiName: String, param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        if ("navigateBack" != apiName) {
            val url = arg.optString("url")
            // The url is treated as relative and given a leading slash before path lookup.
            val absolutePathTpl = "/$url"
            FLog.d("WebModule", "onPageEvent url : $url")
            if (url.isBlank()) {
                callback.onFail()
                return
            }
            // AppConfig.getPath with true must resolve the page path; a blank result means no
            // known page and fails the call.
            val path = AppConfig.getPath(absolutePathTpl, true)
            FLog.d("WebModule", "onPageEvent path : $path")
            if (path.isBlank()) {
                callback.onFail()
                return
            }
            // Worked example: for url pages/a?x=1, if getPath returns /pages/a, rest is ?x=1 and
            // the new url is getPath(/pages/a, false) + .html?x=1. If path is not found in the
            // template, substringAfter returns the whole template as rest.
            val rest = absolutePathTpl.substringAfter(path)
            FLog.d("WebModule", "onPageEvent rest : $rest")
            val newUrl = "${AppConfig.getPath(path, false)}.html$rest"
            try {
                arg.put("url", newUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // navigateBack sends its arg unchanged; the others send the rewritten url.
        host.sendToService(apiName, arg.toString(), callback)
    }

    private fun redirectTo(param: JSONObject, callback: ICallback) {
        openPage("redirectTo", param, callback)
    }

    private fun switchTab(param: JSONObject, callback: ICallback) {
        openPage("switchTab", param, callback)
    }

    private fun reLaunch(param: JSONObject, callback: ICallback) {
        openPage("reLaunch", param, callback)
    }

    private fun postMessage(param: JSONObject, callback: ICallback) {
        // ApiCallback2 wraps the bridge callback, so it is unwrapped to reach the JS bridge and
        // its web view id.
        val cb = if (callback is ApiCallback2) callback.delegate else callback
        val webView = (cb as? BridgeCallbacks.JsBridgeCallback)?.jsBridge as? WebViewUtils
        // With no WebViewUtils bridge behind the callback, the message is sent with view id 0.
        val viewId = webView?.viewId ?: 0
        val arg = param.optString("arg")
        // When arg is not an object, its string form is encoded as a JSON string literal; for
        // example hello becomes "hello" with quotes. When it is an object, optString already
        // yields its JSON text.
        val data = if (param.optJSONObject("arg") == null) {
            gSon.toJson(arg)
        } else {
            arg
        }
        host.sendToServiceJSBridge("onBindMessage", data, viewId)
        // Success is reported as soon as the message is handed to the host, not when it is
        // received.
        callback.onSuccess(null)
    }

    private fun getEnv(callback: ICallback) {
        try {
            val data = JSONObject()
            // Always answers miniprogram true, which lets the page detect it runs inside the
            // applet.
            data.put("miniprogram", true)
            callback.onSuccess(data)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun openDocument(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val data = JSONObject()
            data.put("filePath", arg.optString("filePath"))
            data.put("fileType", arg.optString("fileType"))
            fileModuleHandler.openDocument(data, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun chooseImage(param: JSONObject, callback: ApiCallback2) {
        FLog.d("WebModule", "chooseImage param=$param")
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val data = JSONObject()
            // A missing count becomes 0. A missing sizeType or sourceType array is put as null,
            // which Android's JSONObject treats as removing the key.
            data.put("count", arg.optInt("count"))
            data.put("sizeType", arg.optJSONArray("sizeType"))
            data.put("sourceType", arg.optJSONArray("sourceType"))
            imageModuleHandler.chooseImage(CUSTOM_API_INVOKE, data, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun getLocalImgData(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        try {
            val data = JSONObject()
            data.put("path", arg.optString("path"))
            imageModuleHandler.getLocalImage(data, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * The applet is closed at once. After 500 ms, the AIDL server is asked on the main thread to
     * finish the running applet for this app id.
     */
    private fun closeMiniProgram(callback: ICallback) {
        FLog.e("WebModule", "invoke mini-close")
        host.closeApplet()
        MainThreadHandler.get().postDelayed({
            host.invokeAidlServerApi("finishRunningApplet") {
                try {
                    finishRunningApplet(host.appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500)
        // Success is reported immediately, before the delayed finish call runs.
        callback.onSuccess(null)
    }

    private fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        try {
            appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun canGoBack(callback: ICallback) {
        // Reports false when there is no current page.
        val canGoBack = host.currentPage?.isHtmlLayoutVisible() ?: false
        val data = JSONObject()
        data.put("canGoBack", canGoBack)
        callback.onSuccess(data)
    }

    private fun canNavigateBack(callback: ICallback) {
        val canNavigateBack = host.canNavigateBack()
        val data = JSONObject()
        data.put("canNavigateBack", canNavigateBack)
        callback.onSuccess(data)
    }

    private fun setNavigationBarTitle(param: JSONObject, callback: ICallback) {
        // Unlike the other methods, the whole param, including name, is sent, not just its arg.
        val arg = param.toString()

        host.sendToService("setNavigationBarTitle", arg, false, callback)
    }

    private fun setStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        storageModuleHandler.setStorage(CUSTOM_API_INVOKE, arg, callback)
    }

    private fun getStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        storageModuleHandler.getStorage(CUSTOM_API_INVOKE, arg, callback)
    }

    private fun removeStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        storageModuleHandler.removeStorage(arg, callback)
    }

    private fun clearStorage(callback: ICallback) {
        storageModuleHandler.clearStorage(callback)
    }

    private fun request(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        requestModuleHandler.request(CUSTOM_API_INVOKE, arg, callback)
    }

    /**
     * A new SettingApi is built on each call and given the whole param.
     */
    private fun authorize(param: JSONObject, callback: ICallback) {
        val settingApi = SettingApi(host)
        settingApi.authorizeScope(CUSTOM_API_INVOKE, param, callback)
    }

    /**
     * The in-process handler is preferred only when it exists and ReflectUtils reports a
     * getJSSDKConfig method on it; otherwise the request goes to the AIDL server.
     */
    private fun getJssdkConfig(apiName: String, param: JSONObject, callback: ApiCallback2) {
        val appletConfigHandler = FinAppProcessClient.appletConfigHandler
        val supportsJssdkConfig = ReflectUtils.hasMethod(appletConfigHandler, "getJSSDKConfig")
        if (FinAppProcessClient.appletConfigHandler != null && supportsJssdkConfig) {
            FinAppProcessClient.appletConfigHandler!!.getJSSDKConfig(param, JssdkConfigCallback(callback))
            return
        }

        host.invokeAidlServerApi("getJSSDKConfig", JssdkConfigRequest(param, callback))
    }

    /**
     * Adapts the in-process handler's answer to the bridge callback on the main thread. Cancel and
     * failure are also delivered through onSuccess, with an errMsg of jssdkConfig:fail, plus a
     * cancel suffix for cancel.
     */
    class JssdkConfigCallback(
        private val callback: ApiCallback2
    ) : IAppletHandler.IAppletCallback {
        override fun onCancel() {
            MainThreadHandler.post {
                callback.onSuccess(JSONObject().put("errMsg", "$JSSDK_CONFIG_FAIL_RESULT cancel"))
            }
        }

        override fun onFailure() {
            MainThreadHandler.post {
                callback.onSuccess(JSONObject().put("errMsg", JSSDK_CONFIG_FAIL_RESULT))
            }
        }

        override fun onSuccess(result: JSONObject?) {
            MainThreadHandler.post {
                // A null result is returned as an empty data object under jssdkConfig:ok.
                val data = result ?: JSONObject()
                callback.onSuccess(JSONObject()
                    .put("errMsg", JSSDK_CONFIG_SUCCESS_RESULT)
                    .put("data", data))
            }
        }
    }

    /**
     * Passed to invokeAidlServerApi, which applies it to the server interface; param travels as
     * JSON text.
     */
    class JssdkConfigRequest(
        private val param: JSONObject,
        private val callback: ApiCallback2
    ): Function1<IFinAppAidlServer, Unit> {
        override operator fun invoke(receiver: IFinAppAidlServer) {
            receiver.getJssdkConfig(param.toString(), object : IpcCallbacks.Callback {
                override fun onSuccess(result: String?) {
                    MainThreadHandler.post {
                        // A non-null result must be valid JSON object text, otherwise the
                        // JSONObject constructor throws inside this posted task.
                        val data = if (result != null) JSONObject(result) else JSONObject()
                        callback.onSuccess(JSONObject()
                            .put("errMsg", JSSDK_CONFIG_SUCCESS_RESULT)
                            .put("data", data))
                    }
                }

                override fun onFailure(code: Int, message: String?) {
                    MainThreadHandler.post {
                        // Unlike the in-process path, server failures go through onFail, with the
                        // code and message in the text.
                        callback.onFail(apiMsg("code=$code, message=$message"))
                    }
                }

                override fun onCancel() {
                    MainThreadHandler.get().post {
                        // Cancellation from the server is turned into a failure by cancelAsFail.
                        callback.cancelAsFail()
                    }
                }
            })
        }
    }
}
