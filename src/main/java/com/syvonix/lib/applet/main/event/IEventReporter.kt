package com.syvonix.lib.applet.main.event

/** What records an applet's launch events (EventReporter). */
interface IEventReporter
