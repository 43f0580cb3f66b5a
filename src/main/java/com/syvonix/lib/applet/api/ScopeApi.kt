/*
 * Shows and settles the permission-scope dialog for the applet that is current in this process.
 * Subclasses call checkScope to open an AppletScopeCustomDialog over the applet's home activity,
 * and later call dismiss with the user's choices. Those choices are then persisted through
 * AppletScopeManager before the dialog closes. The applet id, activity, app info and scope manager
 * are all resolved lazily on first use and then kept for the lifetime of the instance.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.log.FLog

abstract class ScopeApi(context: Context) : BaseApi(context) {
    /**
     * Asks the applet-process manager when running in the applet process, otherwise the
     * main-process manager; a null id becomes an empty string so the value is non-null.
     */
    private val appId: String by lazy {
        val finAppClient = FinAppClient
        if (finAppClient.isFinAppProcess(context)) {
            FinAppProcessClient.appletProcessApiManager.getCurrentAppletId()
        } else {
            finAppClient.appletApiManager.getCurrentAppletId()
        } ?: ""
    }
    val finAppInfo: FinAppInfo? by lazy {
        activity?.getAppletContainer()?.finContext?.finAppInfo
    }
    private val activity: FinAppHomeActivity? by lazy {
        FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity
    }
    private val scopeManager by lazy {
        AppletScopeManager(context, appId)
    }
    /**
     * Holds the single dialog this instance tracks; checkScope replaces it and dismiss closes it.
     */
    private var dialog: AppletScopeCustomDialog? = null

    fun checkScope(view: View) {
        val activity = activity
        if (activity == null) {
            FLog.w(TAG, "activity is null")
            return
        }

        // Closes any earlier dialog first so at most one tracked dialog is on screen.
        dialog?.dismiss()
        dialog = AppletScopeCustomDialog(activity.getAppletContainer(), view).apply {
            show()
        }
    }

    fun dismiss(list: List<AppletScopeBean>) {
        // Choices are saved only while the dialog is visible; otherwise nothing is persisted.
        if (dialog?.isShowing != true) {
            FLog.w(TAG, "dismiss when dialog is not showing")
            return
        }

        list.forEach {
            FLog.i(TAG, "update ${it.scope}, status: ${it.status}")
            // Internal scopes are logged but never written through the scope manager.
            if (!AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope)) {
                scopeManager.updateAppletScope(it)
            }
        }

        dialog?.dismiss()
    }

    companion object {
        private const val TAG = "ScopeApi"
    }
}
