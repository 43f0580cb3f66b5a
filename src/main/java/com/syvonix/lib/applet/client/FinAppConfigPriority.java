package com.syvonix.lib.applet.client;

/** Which setting wins where the host's config and an applet's own files both set one. */
public enum FinAppConfigPriority {
    GLOBAL, SPECIFIED, APPLET_FILE
}
