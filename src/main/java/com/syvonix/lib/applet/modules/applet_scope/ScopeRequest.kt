package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The scopes one API call needs.
 */
class ScopeRequest {
    val requestScopeList: MutableList<AppletScopeBean> = mutableListOf()

    /** Asked every time, whatever the user answered before. */
    private var alwaysRequest = false

    fun setAlwaysRequest(always: Boolean) {
        alwaysRequest = always
    }

    fun isAlwaysRequest(): Boolean = alwaysRequest

    fun addScope(scope: String) {
        addScope(AppletScopeBean(scope))
    }

    fun addScope(bean: AppletScopeBean) {
        requestScopeList.add(bean)
    }
}
