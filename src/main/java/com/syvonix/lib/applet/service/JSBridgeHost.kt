package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender

/**
 * What holds the service's script context and sends events into it.
 */
interface JSBridgeHost : IJSBridgeEventSender
