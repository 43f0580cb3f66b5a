package com.yhkj.ixy;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.bridge.platform.PlatformBridge;
import app.codes.CodeUtils;
import app.compat.CompatHelper;
import app.controller.MultiController;
import channels.CodecProvider;
import channels.DegradeStrategy;
import dart.DartExecutor;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.i_2;
import o9.ScanKitPlugin;
import q7.PathProviderPlugin;
import r7.SharedPreferencesPlugin;
import s7.UrlLauncherPlugin;

/**
 * The launcher activity: the Flutter host. It runs the engine (a stand-in: the Dart app is not here)
 * and registers the channels the Dart app talks to: the engine's accessibility, deferred-component and
 * process-text channels, and the plug-ins' channels (path_provider, shared_preferences, url_launcher,
 * the scan kit, the camera's focus metering).
 */
public class MainActivity extends AppCompatActivity {
    /** The engine this activity hosts. */
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        engine = new FlutterEngine();
        DartExecutor messenger = engine.dartExecutor;
        MultiController accessibility = new MultiController(messenger, engine.flutterJNI);
        // The Flutter view's accessibility bridge takes the channel's actions, as when it attaches.
        accessibility.third = new PlatformBridge(new i_2(findViewById(android.R.id.content), engine.flutterJNI));
        new MultiController(messenger);
        new MultiController(messenger, getPackageManager());
        CodeUtils.setUpPathProviderApi(messenger, new PathProviderPlugin(this));
        CodeUtils.setUpSharedPreferencesApi(messenger, new SharedPreferencesPlugin(this));
        CodeUtils.setUpUrlLauncherApi(messenger, new UrlLauncherPlugin(this, this));
        CodeUtils.setUpScanKitApi(messenger, new ScanKitPlugin());
        CompatHelper.setUpFocusMeteringChannels(messenger, new DegradeStrategy(new CodecProvider()));
        ((TextView) findViewById(R.id.main_status)).setText(getString(R.string.main_status, messenger.channelCount()));
    }
}
