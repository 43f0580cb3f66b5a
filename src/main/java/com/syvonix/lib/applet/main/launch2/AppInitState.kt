/*
 * Sets up the applet's runtime when the state is created. It reports the service start, fills
 * appConfig from the extra data, applies the screenshot policy, runs the environment initializer
 * and the theme check, and then tells the JS event listener that the app is initialized. After
 * that, it may build a configured IAppJsonHandler by reflection and pass it the extra data.
 */
package com.syvonix.lib.applet.main.launch2

import android.view.WindowManager
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import com.syvonix.lib.applet.utils.AppEnvInitializer
import com.syvonix.lib.applet.utils.ThemeModeUtil

class AppInitState(
    host: Host,
    jsEventListener: JsEventListener,
    private val extraData: String?
) : AbsFinAppletState(host) {

    private val jsListener: JsEventListener = jsEventListener

    /**
     * FLAG_SECURE is set unless appConfig enables screenshots. The call runs after initConfig, so
     * it reads the flag as initConfig left it.
     */
    private fun setScreenShotFlag() {
        if (appConfig.enableScreenShot) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun initAppEnvironment() {
        // service.html start
        hostRuntime.reportEvent("on_service_start", isSync = false)

        appConfig.initConfig(activity, host, extraData)
        setScreenShotFlag()
        AppEnvInitializer.initialize(host, activity, finAppInfo, finAppConfig, appConfig)
        ThemeModeUtil.checkSystemThemeModeChange(activity, service, appConfig)
        jsListener.onAppInitialized()
    }

    override fun onCreate() {
        super.onCreate()
        initAppEnvironment()
        try {
            // If no handler class name is configured, onCreate ends here. A failure to load,
            // instantiate or cast the class is caught below and only printed.
            val clazzName = finAppConfig.appJsonHandlerClass ?: return
            val clazz = Class.forName(clazzName)
            val appJsonHandler = clazz.newInstance() as IAppJsonHandler
            if (!extraData.isNullOrEmpty()) {
                appJsonHandler.onAppJsonInit(finAppInfo, extraData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
