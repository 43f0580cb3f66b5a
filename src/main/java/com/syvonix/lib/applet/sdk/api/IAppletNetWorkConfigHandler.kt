package com.syvonix.lib.applet.sdk.api

/**
 * The host's network settings for applets, created by class name from the SDK's config.
 */
interface IAppletNetWorkConfigHandler
