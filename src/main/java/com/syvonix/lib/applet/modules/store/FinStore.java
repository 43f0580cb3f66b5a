package com.syvonix.lib.applet.modules.store;

import android.app.Application;
import android.content.Context;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.framework.FrameworkStore;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.modules.common.LicenseConfigManager;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * One applet store, as set by one FinStoreConfig, with the licence state that store grants.
 */
public class FinStore {

    private final FinStoreConfig finStoreConfig;
    private final LicenseConfigManager licenseConfigManager;
    private final FinAppConfig finAppConfig;

    public FinStore(@NotNull Application application, @NotNull FinStoreConfig finStoreConfig) {
        this(application, finStoreConfig, null);
    }

    /** A store of the configuration finAppConfig (null: the SDK's global configuration applies). */
    public FinStore(@NotNull Application application, @NotNull FinStoreConfig finStoreConfig, FinAppConfig finAppConfig) {
        this.finStoreConfig = finStoreConfig;
        this.licenseConfigManager = new LicenseConfigManager(application, finStoreConfig);
        this.finAppConfig = finAppConfig;
    }

    public FinAppConfig getFinAppConfig() {
        return finAppConfig;
    }

    /**
     * Starts the applet appId (or code id codeId) of this store: with neither id the start fails
     * with the message errMsgResId (11008 for a code id, 11000 for an app id); otherwise the
     * callback is handed the applet's start information on this store.
     */
    public void start(@NotNull Context context, int from, String appId, String codeId, int sequence,
                      String appType, int errMsgResId, @NotNull FinCallback<FinAppInfo> callback) {
        if ((appId == null || appId.trim().isEmpty()) && (codeId == null || codeId.trim().isEmpty())) {
            int code = errMsgResId == R.string.fin_applet_code_id_is_invalid ? 11008 : 11000;
            callback.onError(code, context.getString(errMsgResId));
            return;
        }
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setCodeId(codeId);
        info.setSequence(sequence);
        info.setAppType(appType);
        info.setFrom(from);
        info.setFinStoreConfig(finStoreConfig);
        callback.onSuccess(info);
    }

    /**
     * Installs the framework package at libPath (an offline copy of this store's framework) under the
     * framework version the store last named; with no version known, or a package that does not
     * unpack, the callback gets false.
     */
    public void preload(@NotNull Context context, String apiServer, @NotNull String libPath,
                        @NotNull FrameworkStore.InstallCallback callback) {
        FrameworkInfo frameworkInfo = FrameworkStore.loadFrameworkInfo(context, finStoreConfig.getStoreName());
        File archive = new File(libPath);
        if (frameworkInfo == null || !archive.isFile()) {
            callback.onFailure();
            return;
        }
        FrameworkStore.installFrameworkAsync(context, finStoreConfig, archive, frameworkInfo, callback);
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
