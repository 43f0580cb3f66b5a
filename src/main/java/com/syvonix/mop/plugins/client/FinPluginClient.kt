/*
 * Exposes one process-wide plugin manager, created lazily on first access and then reused.
 */
package com.syvonix.mop.plugins.client

import com.syvonix.mop.plugins.internal.manager.PluginManager
import com.syvonix.mop.plugins.sdk.api.IPluginManager

object FinPluginClient {

    /**
     * 获取插件管理器，进行插件管理
     *
     * @return 插件管理器
     */
    val pluginManager: IPluginManager by lazy { PluginManager() }
}
