package com.syvonix.lib.applet.net;

import java.io.IOException;

/**
 * Told when a FinHttpManager request fails before any response.
 */
public interface FinHttpFailureCallback {
    void onFailure(IOException e);
}
