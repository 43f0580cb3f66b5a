/*
 * Empty implementation of ComponentCallbacks2 that receives and ignores configuration changes,
 * low-memory and trim-memory notifications, so subclasses override only what they need.
 */
package com.syvonix.lib.applet.api.callbacks;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import org.jetbrains.annotations.NotNull;

public class ConfigurationCallbacks implements ComponentCallbacks2 {
    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }
}
