package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import android.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainProcessor
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.applet_scope.chain.node.AbsScopeChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeCheckAutoAuthorizeChainNode
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The scopes one applet was granted or refused, kept per applet id, and the asking for them.
 */
class AppletScopeManager(context: Context, private val appId: String) {

    interface AppletScopeListener {
        fun onScopeChanged(scopeBean: AppletScopeBean)
    }

    private val preferences =
        context.applicationContext.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)

    private var listener: AppletScopeListener? = null

    private fun statusOf(scope: String): AppletScopeBean.Status {
        val name = preferences.getString(scope, null) ?: return AppletScopeBean.Status.UNSET
        return try {
            AppletScopeBean.Status.valueOf(name)
        } catch (e: IllegalArgumentException) {
            AppletScopeBean.Status.UNSET
        }
    }

    /**
     * The applet's scopes with their answers: those it has asked for, or every known scope
     * (the unasked ones UNSET) when all is true.
     */
    fun getAppletScopeList(all: Boolean): List<AppletScopeBean> {
        return AppletScopeBean.SCOPE_LIST
            .map { AppletScopeBean(it, statusOf(it)) }
            .filter { all || it.status != AppletScopeBean.Status.UNSET }
    }

    /**
     * The scope with its answer so far, or null for a name that is no scope.
     */
    fun isScopeValid(scope: String?): AppletScopeBean? {
        if (scope == null || !AppletScopeBean.SCOPE_LIST.contains(scope)) {
            return null
        }
        return AppletScopeBean(scope, statusOf(scope))
    }

    fun updateAppletScope(bean: AppletScopeBean) {
        preferences.edit().putString(bean.scope, bean.status.name).apply()
        val listeners = synchronized(LISTENERS) { LISTENERS[appId]?.toList() }
        listeners?.forEach { it.onScopeChanged(bean) }
    }

    /**
     * The listener hears every change of this applet's scopes, from whichever manager makes it,
     * until unregisterScopeChange.
     */
    fun registerScopeChange(listener: AppletScopeListener) {
        unregisterScopeChange()
        this.listener = listener
        synchronized(LISTENERS) { LISTENERS.getOrPut(appId) { mutableListOf() }.add(listener) }
    }

    fun unregisterScopeChange() {
        val old = listener ?: return
        synchronized(LISTENERS) { LISTENERS[appId]?.remove(old) }
        listener = null
    }

    /**
     * The outcome of a call that needed a scope (or a system permission), for the log.
     */
    fun authResultCallback(scope: String, granted: Boolean) {
        FLog.i(TAG, "auth result of $appId: $scope ${if (granted) "granted" else "refused"}")
    }

    /**
     * Answers true when every scope of the request is allowed, false when one was refused, and
     * else runs the scope chain: the auto-authorize node, then the user is asked.
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) {
        request.requestScopeList.forEach { it.status = statusOf(it.scope) }
        if (!request.isAlwaysRequest() && request.requestScopeList.all { it.isAllow() }) {
            callback(true)
            return
        }
        if (!request.isAlwaysRequest() && request.requestScopeList.any { it.isDisallow }) {
            callback(false)
            return
        }
        val processor = ScopeRequestChainProcessor()
        processor.addNode(ScopeCheckAutoAuthorizeChainNode())
        processor.addNode(AskUserNode(host))
        processor.start(ScopeRequestChainParam(request, this, true, object : IScopeRequestChainCallback {
            override fun onRequestDone(result: ScopeRequestChainResult) {
                callback(result.allow)
            }
        }))
    }

    /**
     * Asks the user over the applet's activity; the answer is stored for each scope asked.
     */
    private class AskUserNode(private val host: Host) : AbsScopeChainNode() {
        override fun process(param: ScopeRequestChainParam) {
            val activity = host.activity
            val asked = param.scopeRequest.requestScopeList.filter { param.scopeRequest.isAlwaysRequest() || !it.isAllow() }
            fun answer(allow: Boolean) {
                asked.forEach {
                    it.status = if (allow) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
                    param.scopeManager.updateAppletScope(it)
                }
                param.allow = allow
                callbackOrNext(param, ScopeRequestChainResult().apply { this.allow = allow })
            }
            AlertDialog.Builder(activity)
                .setTitle(host.finAppInfo.appTitle)
                .setMessage(activity.getString(R.string.fin_applet_scope_request, asked.joinToString(", ") { it.scope }))
                .setCancelable(false)
                .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ -> answer(false) }
                .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> answer(true) }
                .show()
        }
    }

    companion object {
        private const val TAG = "AppletScopeManager"

        private val LISTENERS = HashMap<String, MutableList<AppletScopeListener>>()
    }
}
