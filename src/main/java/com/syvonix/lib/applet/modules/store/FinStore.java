package com.syvonix.lib.applet.modules.store;

import android.app.Application;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.modules.common.LicenseConfigManager;

import org.jetbrains.annotations.NotNull;

/**
 * One applet store, as set by one FinStoreConfig, with the licence state that store grants.
 */
public class FinStore {

    private final FinStoreConfig finStoreConfig;
    private final LicenseConfigManager licenseConfigManager;

    public FinStore(@NotNull Application application, @NotNull FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
        this.licenseConfigManager = new LicenseConfigManager(application, finStoreConfig);
    }

    @NotNull
    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    @NotNull
    public LicenseConfigManager getLicenseConfigManager() {
        return licenseConfigManager;
    }
}
