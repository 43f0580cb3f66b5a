package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.report.EventRecorder

/** The one recorder of the SDK's report events in this process. */
internal val eventRecorder: EventRecorder by lazy { EventRecorder() }
