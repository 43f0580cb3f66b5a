package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.report.EventRecorder

/**
 * The process's one recorder of applet events.
 */
internal val eventRecorder: EventRecorder by lazy { EventRecorder() }
