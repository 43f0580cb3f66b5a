package com.yhkj.ixy;

import android.app.Application;
import android.content.pm.PackageManager;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.sdk.event.helper.EventHelper;
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper;
import com.syvonix.stubs.live.StandInLivePlayer;
import com.syvonix.stubs.live.StandInLivePusher;
import com.syvonix.stubs.map.StandInMapHandler;
import com.syvonix.stubs.webrtc.StandInWebRTCEngine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
     * server that the applet_store_api_server setting names, and the app's live-streaming engine
     * (pusher and player). The app's WebRTC engine and map go to the SDK's event layer. The app
     * holds no SDK key.
     */
    void startAppletSdk() {
        String apiServer = getString(R.string.applet_store_api_server);
        FinAppConfig config = new FinAppConfig();
        config.setFinStoreConfigs(Collections.singletonList(
                new FinStoreConfig("", "", apiServer, apiServer, "", "", "MD5")));
        Map<String, String> live = new HashMap<>();
        live.put("live-pusher", StandInLivePusher.class.getName());
        live.put("live-player", StandInLivePlayer.class.getName());
        config.setNativeViewClasses(live);
        FinAppClient.init(this, config);
        EventHelper.register(new StandInWebRTCEngine(), StandInWebRTCEngine.EVENTS);
        CustomMapEventHelper.setEventHandler(new StandInMapHandler());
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
