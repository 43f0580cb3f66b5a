package com.syvonix.lib.applet.rest.model

/** The experiment groups a gray-release request takes part in; none are set by the SDK. */
class Exp
