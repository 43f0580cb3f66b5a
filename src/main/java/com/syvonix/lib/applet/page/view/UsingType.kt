package com.syvonix.lib.applet.page.view

/**
 * What the applet is using that the capsule shows an indicator for.
 */
enum class UsingType { RECORD, LOCATION }
