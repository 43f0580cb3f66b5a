package com.yhkj.ixy;

import android.app.Application;
import android.content.pm.PackageManager;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;

import java.util.Collections;

import app.errors.StartupException;
import startup.StartupInitializer;

/** The program's Application: sets the program going when Android starts it. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        startComponents();
        startAppletSdk();
    }

    /**
     * Gives the applet SDK the host's Application and its settings: one applet store, the store
     * server that the applet_store_api_server setting names. The app holds no SDK key.
     */
    void startAppletSdk() {
        String apiServer = getString(R.string.applet_store_api_server);
        FinAppConfig config = new FinAppConfig();
        config.setFinStoreConfigs(Collections.singletonList(
                new FinStoreConfig("", "", apiServer, apiServer, "", "", "MD5")));
        FinAppClient.init(this, config);
    }

    /**
     * Creates the startup components that the manifest's meta-data lists (value "androidx.startup"),
     * as androidx.startup's InitializationProvider does.
     */
    void startComponents() {
        try {
            StartupInitializer.getInstance(this).discoverInitializers(
                    getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        }
    }
}
