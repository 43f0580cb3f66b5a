/*
 * Builds the global values that applet scripts read at startup, in two forms: a script of window
 * assignments that is spliced into a page's head, and the same kind of values added directly as
 * globals on a V8 runtime. Both forms take the launch options from buildLaunchParams and the user
 * and app info from buildExtUserInfo and buildAppInfo. Values are written into the script as raw
 * JavaScript, so JSON objects become object literals and strings carry their own quotes.
 * buildBridgeScript makes a separate, smaller prelude of the environment flag and a bridge stub
 * for plain H5 pages.
 */
package com.syvonix.lib.applet.service

import android.content.Context
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.support.CanvasSupport
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.debug.DebugModeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.DeviceInfo2
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefaultFrom
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

object WindowScriptInjector {

fun buildInjectedHtml(
    context: Context,
    html: String,
    liveComponentUseNative: Boolean,
    tongcengSupport: String?,
    pageCountLimit: Int,
    debugEnabled: Boolean,
    startParams: FinAppInfo.StartParams?,
    appConfig: AppConfig,
    menuButtonRect: JSONObject?,
    extUserInfo: JSONObject?,
    accountInfo: JSONObject?
): String {
    val windowScript = buildWindowScript(
        context,
        liveComponentUseNative,
        tongcengSupport,
        pageCountLimit,
        debugEnabled,
        startParams,
        appConfig,
        menuButtonRect,
        extUserInfo,
        accountInfo
    )
    // Every "<head>" occurrence gets the script; a page with no such tag is returned unchanged.
    return html.replace("<head>", "<head>\n  <script>$windowScript</script>")
}

private fun buildWindowScript(
    context: Context,
    liveComponentUseNative: Boolean,
    tongcengSupport: String?,
    pageCountLimit: Int,
    debugEnabled: Boolean,
    startParams: FinAppInfo.StartParams?,
    appConfig: AppConfig,
    menuButtonRect: JSONObject?,
    extUserInfo: JSONObject?,
    accountInfo: JSONObject?
): String {
    val windowScript = StringBuilder()
    if (liveComponentUseNative) {
        windowScript.append("window.__fcjs_liveComponetUseNative = true; ")
    }
    if (!tongcengSupport.isNullOrBlank()) {
        // The value is written unquoted, so it must already be a JavaScript expression; null or
        // blank leaves the flag out.
        windowScript.append("window.isSupportFinclipTongceng = $tongcengSupport; ")
    }
    val networkStatus = DeviceInfo2.getWeakNetworkInfo(DeviceInfo2.getCurrentStatus(context)).toString()
    windowScript.append("window.__fcjs_user_data_path ='finfile://usr'; ")
        .append("window.isSupportFinclipWebsocket='true'; ")
    windowScript.append("window.__enableDebug = $debugEnabled; ")
    windowScript.append("window.__fcjs_environment = 'miniprogram'; ")
        .append("window._launchOption = ${buildLaunchParams(startParams, appConfig)}; ")
        .append("window.__pageCountLimit = $pageCountLimit; ")
        .append("window.__networkStatus = $networkStatus; ")
    // Only the applet's live activity can be asked for canvas support; the flag is written as the
    // quoted string 'true' or 'false', whereas injectV8Globals adds a boolean.
    if (context is FinAppHomeActivity && !context.isDestroyed) {
        windowScript.append("window.isNewCanvasSupported = '${CanvasSupport.forActivity(context).isSupported()}';")
    }
    if (menuButtonRect != null) {
        windowScript.append("__fcjs_menuButtonBoundingClientRect = $menuButtonRect; ")
    }
    if (extUserInfo != null) {
        windowScript.append("window.__ext_user_info = $extUserInfo; ")
    }
    if (accountInfo != null) {
        windowScript.append("window.__accountInfo = $accountInfo; ")
    }
    return windowScript.toString().also {
        FLog.d("InjectJSToWindow", "script:$it")
    }
}

/**
 * Turns the start parameters into the launch option JSON; with no params, rootPath
 * "pages/index.html" gives {"path":"pages/index"}.
 */
fun buildLaunchParams(params: FinAppInfo.StartParams?, appConfig: AppConfig): String {
    val launchOptionJson = JSONObject()
    if (params == null) {
        val rootPath = appConfig.rootPath
        launchOptionJson.put("path", rootPath.removeSuffix(".html"))
        return launchOptionJson.toString()
    }
    launchOptionJson.put("path", params.pageURL.orDefaultFrom { appConfig.rootPath }.removeSuffix(".html"))
    // launchParams "a=1&b=2" becomes query {"a":"1","b":"2"}; a pair with no "=" or starting with
    // "=" is skipped, and in "a=1=2" only "1" is kept.
    if (!params.launchParams.isNullOrBlank()) {
        val queryJson = JSONObject()
        val split = params.launchParams.split("&".toRegex()).toTypedArray()
        split.forEach { query ->
            if (query.indexOf("=") > 0) {
                val strings = query.split("=".toRegex())
                queryJson.put(strings[0], strings[1])
            }
        }
        launchOptionJson.put("query", queryJson)
    }
    // referrerInfo is copied into the JSON as given.
    params.referrerInfo?.let {
        launchOptionJson.put("referrerInfo", it)
    }
    return launchOptionJson.toString()
}

/**
 * Adds the same values as the window script as globals on the V8 runtime. The menu rect, user info
 * and account info go in as JSON strings, not objects. The user info and account info are added
 * every time, and the menu rect only when the host is an AppHost whose floating view gives one.
 */
fun injectV8Globals(host: Host, v8: V8) {
    val activity = host.activity
    v8.add("__fcjs_user_data_path", "finfile://usr")
    v8.add("isSupportFinclipWebsocket", "true")
    v8.add("__pageCountLimit", host.finAppConfig.pageCountLimit)
    v8.add("__enableDebug", DebugModeChecker.isDebugEnabled(activity, host.finAppConfig, host.finAppInfo))
    v8.add("_launchOption", buildLaunchParams(host.finContext.startParams, host.appConfig))
    val networkStatus = DeviceInfo2.getWeakNetworkInfo(DeviceInfo2.getCurrentStatus(activity)).toString()

    v8.add("__networkStatus", networkStatus)
    if (!activity.isDestroyed) {
        v8.add("isNewCanvasSupported", CanvasSupport.forActivity(activity).isSupported())
    }
    (host as? AppHost)?.getFloatingView()?.boundingClientRect()?.let {
        v8.add("__fcjs_menuButtonBoundingClientRect", it.toString())
    }
    v8.add("__ext_user_info", buildExtUserInfo(host).toString())
    v8.add("__accountInfo", buildAppInfo(host.finAppInfo).toString())
}

/**
 * Every statement carries the "javascript:" prefix. The bridge stub is set only when the page has
 * no FinChatJSBridge, so a bridge the page already has is kept. A null pageCountLimit is written
 * as null.
 */
fun buildBridgeScript(external: Boolean, pageCountLimit: Int?): String {
    val script = StringBuilder()
    script.append("javascript:window.__fcjs_environment = 'miniprogram'; ")
            .append("javascript:if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}; ")
    if (external) {
        script.append("javascript:window.__fcjs_user_data_path = 'finfile://usr'; ")
                .append("javascript:window.__pageCountLimit = $pageCountLimit; ")
    }
    return script.toString().also {
        FLog.d("InjectJSToWindow", "script(${if (external) "external " else ""}h5):$it")
    }
}

/**
 * Collects the user info scripts read: apiServer and appId always, userId and phone only when not
 * empty. The channel falls back to the activity's package name when none is configured.
 */
fun buildExtUserInfo(host: Host): JSONObject {
    val userInfoJaon = JSONObject()
    val userId = host.finAppConfig.userId
    val phone = host.finAppConfig.phone
    userInfoJaon.put("apiServer", host.finStoreConfig.apiServer)
    userInfoJaon.put("appId", host.appId)
    if (userId.isNotEmpty()) {
        userInfoJaon.put("userId", userId)
    }
    if (phone.isNotEmpty()) {
        userInfoJaon.put("phone", phone)
    }
    val channel = host.finAppConfig.channel
    if (channel.isNotEmpty()) {
        userInfoJaon.put("channel", channel)
    } else {
        val activity = host.activity
        val packageName = activity.packageName
        userInfoJaon.put("channel", packageName)
    }
    return userInfoJaon
}

/** The window data a frame page of the applet reads (launch options, debug flag, user and app info), as a script. */
fun getWindowConfig(host: Host): String = buildWindowScript(
    host.activity,
    host.finAppConfig.uiConfig.isUseNativeLiveComponent,
    null,
    host.finAppConfig.pageCountLimit,
    DebugModeChecker.isDebugEnabled(host.activity, host.finAppConfig, host.finAppInfo),
    host.finAppInfo.startParams,
    host.appConfig,
    null,
    buildExtUserInfo(host),
    buildAppInfo(host.finAppInfo)
)

/**
 * The app's id, title and avatar, under the keys the scripts read: appId, nickname and icon.
 */
fun buildAppInfo(finAppInfo: FinAppInfo): JSONObject = JSONObject().apply {
    put("appId", finAppInfo.appId)
    put("nickname", finAppInfo.appTitle)
    put("icon", finAppInfo.appAvatar)
}
}
