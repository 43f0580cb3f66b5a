package com.yhkj.ixy;

import android.app.Application;
import android.content.pm.PackageManager;

import app.errors.StartupException;
import startup.StartupInitializer;

/** The program's Application: sets the program going when Android starts it. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        startComponents();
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
