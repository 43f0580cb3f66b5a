/*
 * Base class for customizing the scope authorization dialog: a subclass named by its full class
 * name is created by reflection and then supplies hooks. The dialog module asks the hooks for a
 * custom view and for which default parts to hide. When the user decides, the subclass calls allow
 * or deny, which forward to callbacks the module assigns internally. Until those callbacks are
 * assigned, allow and deny do nothing.
 */
package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 授权 Dialog 自定义处理器，实现类的全路径名和提供无参构造函数
 */
open class ScopeDialogCustomHandler {

    companion object {

        private const val TAG = "ScopeDialogCustomHandler"

        @JvmStatic
        fun getInstance(className: String?): ScopeDialogCustomHandler? {
            var customHandler: ScopeDialogCustomHandler? = null
            try {
                if (className.isNullOrEmpty()) {
                    return null
                }
                val clazz = Class.forName(className)
                // newInstance needs an accessible no-arg constructor. If the class is not a
                // ScopeDialogCustomHandler, the ClassCastException is caught below and null is
                // returned.
                customHandler = clazz.newInstance() as ScopeDialogCustomHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "class $className error")
            }
            return customHandler
        }
    }

    /**
     * 自定义View内容，参数：上下文、当前小程序信息、当前的授权
     *
     * return: 如果不为null则展示自定义的View，此时仅允许自定义小程序信息、当前的授权信息范围内的内容
     * return: 反之则是用默认的布局来展示，即由授权框架来展示
     */
    open fun onCustomView(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): View? {
        // Null tells the caller to build the default authorization layout itself.
        return null
    }

    /**
     * 用户允许授权，参数为授权状态；未设置回调时不做处理
     */
    internal lateinit var allowInvoker: (AppletScopeBean.Status?) -> Unit

    /**
     * With JvmOverloads, Java callers can also call allow() with no arguments, which passes a null
     * status.
     */
    @JvmOverloads
    fun allow(status: AppletScopeBean.Status? = null) {
        // Reading a lateinit property before it is assigned throws
        // UninitializedPropertyAccessException, so this check turns an early call into a silent
        // no-op.
        if (::allowInvoker.isInitialized) {
            allowInvoker.invoke(status)
        }
    }

    /**
     * 用户拒绝授权；未设置回调时不做处理
     */
    internal lateinit var denyInvoker: () -> Unit
    fun deny() {
        if (::denyInvoker.isInitialized) {
            denyInvoker.invoke()
        }
    }

    /**
     * 是否隐藏授权框的title+描述
     */
    open fun isHideTitleAndDescription(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean {
        return false
    }

    /**
     * 是否隐藏按钮
     */
    open fun isHideButton(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean {
        return false
    }

    /**
     * 是否隐藏授权项组件
     */
    open fun isHideLocationScopeOption(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean {
        return false
    }

}
