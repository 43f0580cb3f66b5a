/*
 * Notifies an app when an applet's subscription status changes. The handler's class name comes
 * from the configuration of the calling process: inside the applet process, from the container of
 * the current FinAppHomeActivity; elsewhere, from FinAppClient's global config. getInstance builds
 * a new instance on every call.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 小程序订阅时，小程序订阅的状态发生变化当前类提供一个回调的接口，业务方可以根据此时针对订阅操作获取的状态去触发业务逻辑。
 */
public interface IScopeStatusChangeHandler {

    public companion object {
        private const val TAG = "IScopeStatusChangeHandler"

        internal fun getInstance(context: Context): IScopeStatusChangeHandler? {
            var scopeStatusChangeHandler: IScopeStatusChangeHandler? = null
            // In the applet process the name is null when there is no current activity or it is
            // not a FinAppHomeActivity, so no handler is created.
            val className = if (FinAppClient.isFinAppProcess(context)) {
                FinAppProcessClient.getAppletProcessActivity()?.let {
                    if (it is FinAppHomeActivity) {
                        it.getAppletContainer().finAppConfig.scopeStatusChangeHandlerClass
                    } else {
                        null
                    }
                }
            } else {
                FinAppClient.finAppConfig?.scopeStatusChangeHandlerClass
            }
            if (className != null) {
                try {
                    scopeStatusChangeHandler =
                        Class.forName(className).newInstance() as IScopeStatusChangeHandler
                } catch (e: Exception) {
                    // Reflection failures are logged, and the method then returns null, as it does
                    // when no class is configured.
                    FLog.e(TAG, null, e)
                }
            }
            return scopeStatusChangeHandler
        }
    }

    /**
     * 订阅状态变化通知
     * @param context Context
     * @param appId String appId
     * @param templateId String 模板id
     * @param status Status 订阅状态
     */
    public fun onScopeStatusChange(
        context: Context,
        appId: String,
        templateId: String,
        status: AppletScopeBean.Status
    )
}
