package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.lib.applet.report.DefaultAppletEventReporter
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.ReportEventStore

/**
 * The one recorder of the SDK's report events in this process: an applet's own process (a ':' in
 * its name) hands them to the main process's recorder through the AIDL service.
 */
internal val eventRecorder: ReportEventStore by lazy {
    if (Application.getProcessName().contains(':')) DefaultAppletEventReporter() else EventRecorder()
}
