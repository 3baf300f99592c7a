/*
 * Stores the Application object in a static field during onCreate. Until onCreate has run,
 * getInstance and getContext return null.
 */
package com.cytera.gpstestplus;

import android.app.Application;
import android.content.Context;

/**
 * The running application, for code that has no context of its own at hand.
 */
public class MyApp extends Application {
    private static MyApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
