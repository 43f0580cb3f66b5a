package com.yhkj.ixy;

import android.app.Application;

/** The program's Application: sets the program going when Android starts it. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
