package com.syvonix.mop.plugins.sdk.api

/**
 * The plug-ins' manager as FinPluginClient hands it out. Nothing in the program calls a member of
 * it, and nothing starts the client.
 */
interface IPluginManager
