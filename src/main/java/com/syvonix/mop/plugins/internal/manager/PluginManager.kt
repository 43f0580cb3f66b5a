package com.syvonix.mop.plugins.internal.manager

import com.syvonix.mop.plugins.sdk.api.IPluginManager

/** The manager FinPluginClient builds (see IPluginManager). */
internal class PluginManager : IPluginManager
