package com.syvonix.lib.applet.sdk.api

/**
 * The host's handler of applets that its own interface serves, created by class name.
 */
interface ILocalInterfaceAppletHandler
